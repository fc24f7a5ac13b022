/*
 * Builds the notebook variables tool window. It picks a Python notebook from the top level of the
 * project folder, wraps it in a variables panel, and adds that panel as the selected tab named
 * after the notebook file.
 */
package com.intellij.jupyter.py.variables.toolwindow

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.jupyter.py.variables.toolwindow.ui.PythonJupyterVariableViewPanel
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider

/**
 * The notebook variables tool window: the variables panel of the project's Python notebook (the
 * first one in the project's folder), which hands itself to its actions as
 * [com.intellij.jupyter.py.variables.toolwindow.actions.utils.PythonJupyterVarsDataKeys.PANEL].
 */
class PythonJupyterVarsToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Only direct children of the guessed project folder are checked, sorted by name, and the
    // first Python notebook is used. With no folder or no such notebook, the window gets no
    // content.
    val notebook = project.guessProjectDir()?.children.orEmpty().sortedBy { it.name }
                     .firstNotNullOfOrNull { file -> BackedNotebookVirtualFile.of(file)?.takeIf { it.isPyNotebook() } } ?: return
    // The project is the parent disposable, so the view lives until the project closes.
    val panel = PythonJupyterVariableViewPanel(project, notebook, PyDebuggerOptionsProvider.getInstance(project).selectedBackend, project)
    val content = ContentFactory.getInstance().createContent(panel, notebook.file.name, false)
    toolWindow.contentManager.addContent(content)
    toolWindow.contentManager.setSelectedContent(content)
  }
}
