/*
 * Shows a menu label marking light mode, with the smart-mode toggle group as its only child.
 * update hides it in any project not flagged as a light frontend. Otherwise it shows text and icon
 * and is enabled when connecting to a host is possible.
 */
package com.intellij.platform.frontend.split.base.light

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.frontend.split.base.PlatformFrontendSplitBaseBundle

/**
 * A label in menu to display that it is a light mode
 */
class LightModeMenuLabelAction : ActionGroup(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val actionManager = ActionManager.getInstance()
    return listOf(actionManager.getAction("ToggleSmartMode.Group")).toTypedArray()
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    if (project == null || !isRdLightFrontend(project)) {
      e.presentation.setEnabledAndVisible(false)
      return
    }

    val connectionService: LightModeConnectionService? = ApplicationManager.getApplication()?.getService(LightModeConnectionService::class.java)
    // Without a registered connection service the label stays enabled; with one, canConnect
    // decides, and false hides the label.
    val enable = connectionService == null || connectionService.canConnect()
    // Makes the text show even when the action sits in a toolbar.
    e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    e.presentation.setText(PlatformFrontendSplitBaseBundle.message("menu.label.light.mode"), /* mnemonicAllowed = */ false)
    e.presentation.icon = AllIcons.Actions.Lightning
    e.presentation.setEnabledAndVisible(enable)
  }
}
