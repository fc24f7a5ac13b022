/*
 * Brings the port forwarding tab of the project's "Code With Me" tool window to the front and logs
 * that the host showed it. It does nothing if there is no project, no such tool window, or no tab
 * with the matching name.
 */
package com.intellij.cwm.plugin.common.portForwarding

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CWMAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector

class OpenPortForwardingToolwindowAction : CWMAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Code With Me") ?: return
    val contentManager = toolWindow.contentManager
    // Tabs are matched by their localized display name, so this bundle text must equal the name
    // the tab was created with.
    val portForwardingTab = contentManager.contents.find { tab -> tab.tabName == CodeWithMeCommonBundle.message("open.port.forwarding.toolwindow.tab.name.text") }
    if (portForwardingTab != null) {
      contentManager.setSelectedContent(portForwardingTab)
      toolWindow.show()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onShowPortForwardingWindowFromHost(e.project)
    }
  }
}
