/*
 * Passes debug adapter events to a wrapped consumer, rewriting only the stopped event. A stop is
 * rebuilt as a new StoppedEventArguments copy, so the received object is left as it was, and the
 * toolbar refresh runs after the delegate has handled it. Every other event is forwarded unchanged
 * and triggers no refresh.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.ide.ActivityTracker
import com.intellij.platform.dap.DapEventConsumer
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments

/**
 * Delegates DAP events, forcing `allThreadsStopped = false` in 'stopped' events
 * and refreshing toolbars on suspension.
 */
class JupyterPyDapEventConsumer(private val delegate: DapEventConsumer) : DapEventConsumer {
  override fun stopped(args: StoppedEventArguments?) {
    // A null event is passed on as is, yet the toolbars still refresh.
    if (args == null) {
      delegate.stopped(args)
      updateToolbars()
      return
    }
    // Fields are copied one by one into a fresh object.
    val modifiedArgs = StoppedEventArguments().apply {
      reason = args.reason
      description = args.description
      threadId = args.threadId
      preserveFocusHint = args.preserveFocusHint
      text = args.text
      // Under the DAP rules, false tells the delegate that only the thread in threadId stopped,
      // whatever the adapter reported.
      allThreadsStopped = false
      hitBreakpointIds = args.hitBreakpointIds
    }
    // As for a null event, the toolbars are refreshed after the delegate handles the stop.
    delegate.stopped(modifiedArgs)
    updateToolbars()
  }

  private fun updateToolbars() {
    // Bumping the ActivityTracker counter makes the IDE recompute action and toolbar state.
    ActivityTracker.getInstance().inc()
  }

  override fun initialized() = delegate.initialized()
  override fun capabilities(args: CapabilitiesEventArguments?) = delegate.capabilities(args)
  override fun thread(args: ThreadEventArguments?) = delegate.thread(args)
  override fun continued(args: ContinuedEventArguments?) = delegate.continued(args)
  override fun terminated(args: TerminatedEventArguments?) = delegate.terminated(args)
  override fun breakpoint(args: BreakpointEventArguments?) = delegate.breakpoint(args)
  override fun process(args: ProcessEventArguments?) = delegate.process(args)
  override fun exited(args: ExitedEventArguments?) = delegate.exited(args)
  override fun output(args: OutputEventArguments?) = delegate.output(args)
  override fun progressStart(args: ProgressStartEventArguments?) = delegate.progressStart(args)
  override fun progressUpdate(args: ProgressUpdateEventArguments?) = delegate.progressUpdate(args)
  override fun progressEnd(args: ProgressEndEventArguments?) = delegate.progressEnd(args)
}
