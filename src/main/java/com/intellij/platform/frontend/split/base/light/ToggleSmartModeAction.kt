/*
 * Toolbar actions that move a light frontend project into a connected mode by passing a URL to
 * enterSmartModeWithOrWithoutDelay. SplitMode uses a fixed debug URL, while TcpLink asks the user
 * for one; both share the visibility rules of the sealed base.
 */
package com.intellij.platform.frontend.split.base.light

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.serviceOrNull
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.platform.frontend.split.base.PlatformFrontendSplitBaseBundle
import java.net.URI

sealed class ToggleSmartModeAction : MainToolbarActionButton() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /**
   * The action is shown and enabled together, only for an rd light frontend project. A missing
   * LightModeConnectionService counts as able to connect, because only an explicit false from
   * canConnect hides the action.
   */
  override fun update(e: AnActionEvent) {
    val isLightFrontendProject = e.project?.isRdLightFrontend() == true
    if (isLightFrontendProject) {
      val lightModeConnectionService = serviceOrNull<LightModeConnectionService>()
      e.presentation.isVisible = lightModeConnectionService?.canConnect() != false
      e.presentation.isEnabled = e.presentation.isVisible
    }
    else {
      e.presentation.isVisible = false
      e.presentation.isEnabled = false
    }
  }

  class SplitMode : ToggleSmartModeAction() {
    override fun actionPerformed(e: AnActionEvent) {
      // The !! relies on update hiding the action when there is no rd light frontend project.
      val project = e.project!!
      e.coroutineScope.enterSmartModeWithOrWithoutDelay(project, "debug://localhost:5990#remoteId=Split%20Mode")
    }
  }

  class TcpLink : ToggleSmartModeAction() {
    override fun actionPerformed(e: AnActionEvent) {
      val project = e.project!!
      // Returns when the dialog yields null. The validator accepts only text that parses as a URI.
      val url = Messages.showInputDialog(project,
                                         null,
                                         PlatformFrontendSplitBaseBundle.message("dialog.ToggleSmartMode.TcpLink.title"),
                                         null,
                                         null,
                                         object : InputValidator {
                                           // runCatching turns the exception that URI throws on
                                           // bad syntax or null into false; canClose reuses the
                                           // check, so OK cannot close the dialog on invalid text.
                                           override fun checkInput(inputString: String?) = runCatching { URI(inputString) }.isSuccess
                                           override fun canClose(inputString: String?) = checkInput(inputString)
                                         }) ?: return
      e.coroutineScope.enterSmartModeWithOrWithoutDelay(project, url)
    }
  }
}
