/*
 * Places one notebook's standalone variables view in the center and exposes the view's
 * memory-usage switch and percentage to actions.
 */
package com.intellij.jupyter.py.variables.toolwindow.ui

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.JupyterStandaloneVariablesView
import com.intellij.jupyter.py.variables.toolwindow.actions.utils.PythonJupyterVarsDataKeys
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.python.debugger.PyDebuggerBackend
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The variables tool window's panel of a notebook: its variables view with the memory panel. It is
 * the data context of the actions in it.
 */
class PythonJupyterVariableViewPanel(project: Project, notebookFile: BackedNotebookVirtualFile, variablesBackend: PyDebuggerBackend, parent: Disposable) :
  JPanel(BorderLayout()), DataContext {
  /**
   * The view is registered with the given parent, so it is disposed with that parent rather than
   * with this panel.
   */
  private val view = JupyterStandaloneVariablesView(project, notebookFile, variablesBackend).also { Disposer.register(parent, it) }

  init {
    add(view.getPanel(), BorderLayout.CENTER)
  }

  /**
   * Reads and writes go straight to the view; this panel keeps no state of its own.
   */
  var isMemoryUsagePanelVisible: Boolean
    get() = view.isMemoryUsageShown()
    set(value) = view.setMemoryUsageShown(value)

  fun getMemoryUsagePercent(): Int = view.getMemoryUsagePercent()

  /**
   * Only the panel key is answered, with this panel; any other data id gets null.
   */
  override fun getData(dataId: String): Any? = if (PythonJupyterVarsDataKeys.PANEL.`is`(dataId)) this else null
}
