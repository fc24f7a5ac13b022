/*
 * Toggle action that shows or hides the memory usage section of the variables panel found in the
 * action's data context. The selected state lives in the panel's isMemoryUsagePanelVisible
 * property, so the action holds none of its own, and the icon follows the panel's reported memory
 * percentage.
 */
package com.intellij.jupyter.py.environment.memory

import com.intellij.jupyter.py.variables.toolwindow.actions.utils.PythonJupyterVarsDataKeys
import com.intellij.jupyter.py.variables.toolwindow.ui.PythonJupyterVariableViewPanel
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.util.registry.Registry
import javax.swing.Icon

class JupyterMemoryUsageToggleAction : DumbAwareToggleAction() {

  override fun update(e: AnActionEvent) {
    super.update(e)

    val panel: PythonJupyterVariableViewPanel? = e.getData(PythonJupyterVarsDataKeys.PANEL)
    // Hidden whenever no panel is in the context or the registry flag is off. The early return
    // below stops the icon lookup when there is no panel.
    e.presentation.isEnabledAndVisible = panel != null
                                         && Registry.`is`("jupyter.variables.memory.usage")
    if (panel == null) return

    val memoryUsagePercent = panel.getMemoryUsagePercent()
    e.presentation.icon = getIcon(memoryUsagePercent)
  }

  /**
   * Update runs on the event dispatch thread, where the panel is queried.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun isSelected(e: AnActionEvent): Boolean {
    val panel = e.getData(PythonJupyterVarsDataKeys.PANEL) ?: return false
    return panel.isMemoryUsagePanelVisible
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val panel = e.getData(PythonJupyterVarsDataKeys.PANEL) ?: return
    panel.isMemoryUsagePanelVisible = state
  }

  /**
   * The thresholds are strict: 90 gives the warning icon, 91 the error icon, and 70 the plain
   * kernel icon.
   */
  private fun getIcon(usedPercent: Int): Icon =
    when {
      usedPercent > 90 -> JupyterCoreIcons.KernelError
      usedPercent > 70 -> JupyterCoreIcons.KernelWarning
      else -> JupyterCoreIcons.Kernel
    }
}
