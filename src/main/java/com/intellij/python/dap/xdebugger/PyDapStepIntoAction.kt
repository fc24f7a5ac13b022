package com.intellij.python.dap.xdebugger

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.TooltipDescriptionProvider
import com.intellij.openapi.actionSystem.ex.TooltipLinkProvider
import com.intellij.openapi.actionSystem.ex.TooltipLinkProvider.TooltipLink
import com.intellij.python.dap.PythonDapBundle
import com.intellij.xdebugger.impl.actions.XDebuggerActionBase
import com.intellij.xdebugger.impl.actions.XDebuggerActions
import com.jetbrains.python.debugger.PyStepIntoSupport
import javax.swing.JComponent

/**
 * Distinct toolbar action for the backend-specific "step into all code" command.
 */
class PyDapStepIntoAction(
  private val support: PyStepIntoSupport,
) : XDebuggerActionBase(), TooltipDescriptionProvider, TooltipLinkProvider {

  init {
    // Reuse the presentation (text, icon) of the platform Step Into action;
    // the description is kept non-null.
    val platformStepInto = ActionManager.getInstance().getAction(XDebuggerActions.STEP_INTO)
    // copyFrom replaces the description as well, so the null check must follow it.
    templatePresentation.copyFrom(platformStepInto.templatePresentation)
    if (templatePresentation.description == null) {
      @Suppress("DialogTitleCapitalization")
      templatePresentation.description = ""
    }
  }

  // Always visible; disabled, with the reason as description, while
  // "step into all code" is unavailable.
  override fun isHidden(event: AnActionEvent): Boolean = false

  /**
   * Enablement depends only on backend support; visibility is never affected.
   */
  override fun isEnabled(e: AnActionEvent): Boolean = support.isStepIntoAllCodeAvailable()

  override fun update(event: AnActionEvent) {
    // The description is set after super.update so the unavailability reason overrides it. It
    // falls back to "" when there is no reason.
    super.update(event)
    val presentation = event.presentation
    @Suppress("DialogTitleCapitalization")
    presentation.description = support.stepIntoAllCodeUnavailableReason ?: ""
  }

  override fun actionPerformed(e: AnActionEvent) {
    support.performStepIntoAllCode()
  }

  // While disabled, offer a tooltip link that turns just-my-code off,
  // if that change can be applied.
  override fun getTooltipLink(owner: JComponent?): TooltipLink? {
    // No link while the action is enabled, or when the just-my-code change cannot be applied.
    if (support.isStepIntoAllCodeAvailable()) return null
    if (!support.canApplyJustMyCodeChange) return null
    // The link text tells whether the change restarts the debug session.
    val messageKey = if (support.willRestartOnJustMyCodeChange)
      "debugger.dap.step.into.all.code.switch.link"
    else
      "debugger.dap.step.into.all.code.switch.link.no.restart"
    return TooltipLink(PythonDapBundle.message(messageKey)) {
      // Clicking the link turns just-my-code off, which may restart the session.
      support.applyJustMyCodeChange(enableJustMyCode = false)
    }
  }
}
