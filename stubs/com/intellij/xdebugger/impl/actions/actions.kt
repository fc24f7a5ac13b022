// Stand-in for the IDE platform's debugger actions: only what this project calls. Step Into steps
// the current session.
package com.intellij.xdebugger.impl.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.XDebuggerManager

object XDebuggerActions {
  const val STEP_INTO: String = "StepInto"
}

abstract class XDebuggerActionBase : AnAction() {
  /**
   * Always true in this stub, so Step Into stays enabled with no paused session, whereas the
   * platform disables it then.
   */
  protected open fun isEnabled(e: AnActionEvent): Boolean = true

  protected open fun isHidden(event: AnActionEvent): Boolean = false

  override fun update(event: AnActionEvent) {
    event.presentation.isVisible = !isHidden(event)
    event.presentation.isEnabled = isEnabled(event)
  }
}

class StepIntoAction : XDebuggerActionBase() {
  init {
    templatePresentation.text = "Step Into"
    templatePresentation.description = "Step into the function that the current line calls"
  }

  override fun actionPerformed(e: AnActionEvent) {
    val session = e.project?.let { XDebuggerManager.getInstance(it).currentSession } ?: return
    val context = session.suspendContext
    session.sessionResumed()
    session.debugProcess.startStepInto(context)
  }
}
