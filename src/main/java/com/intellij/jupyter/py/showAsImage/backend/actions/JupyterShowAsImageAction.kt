/*
 * Decides whether the debugger tree offers to show a Python value as an image, and when chosen
 * hands the value to PyShowAsImageHelper.openImage. update hides the action unless exactly one
 * computed node holding a PyDebugValue is selected, the licence is not the unpaid version, and
 * canShowAsImageForValue accepts the value. perform then re-checks the project, the PyXDebugValue
 * container and the computed state before opening.
 */
package com.intellij.jupyter.py.showAsImage.backend.actions

import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.showAsImage.backend.utils.PyShowAsImageHelper
import com.intellij.jupyter.py.showAsImage.backend.utils.canShowAsImageForValue
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeSplitActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyXDebugValue

internal class JupyterShowAsImageAction : XDebuggerTreeSplitActionBase(), DumbAware {
  /**
   * update runs on a background thread rather than the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun perform(node: XValueNodeImpl, nodeName: String, e: AnActionEvent) {
    val project = e.project ?: return
    val debugValue = node.valueContainer as? PyXDebugValue ?: return
    // Uncomputed values are skipped silently, the same condition update uses to hide the action.
    if (!node.isComputed) return
    PyShowAsImageHelper.openImage(project, debugValue, e.place)
  }

  override fun update(e: AnActionEvent) {
    val nodes = getSelectedNodes(e.dataContext)
    if (nodes.size != 1) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    val node = nodes[0] as XValueNodeImpl

    val debugValue = node.valueContainer as XValue
    if (JupyterLicence.isUnpaidVersion() || debugValue !is PyDebugValue || !node.isComputed) {
      e.presentation.setEnabledAndVisible(false)
      return
    }
    e.presentation.setEnabledAndVisible(canShowAsImageForValue(debugValue))
  }
}
