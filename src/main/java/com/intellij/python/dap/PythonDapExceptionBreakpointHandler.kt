/*
 * Tracks enabled Python exception breakpoints and, after each change, sends debugpy a
 * setExceptionBreakpoints request. While at least one is registered it sends the uncaught filter,
 * and once none are left it sends no filters. Each change runs as a command of the session's
 * command processor.
 */
package com.intellij.python.dap

import com.intellij.platform.dap.DapDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments

/** Stops on uncaught exceptions while at least one Python exception breakpoint is enabled. */
internal open class PythonDapExceptionBreakpointHandler(
  private val dapSession: DapDebugSession,
  type: Class<out XBreakpointType<*, *>>,
) : XBreakpointHandler<XBreakpoint<*>>(type) {
  /**
   * Read and changed only inside submitted commands, so the set and the request sent for it stay
   * in step.
   */
  private val breakpoints = HashSet<XBreakpoint<*>>()

  override fun registerBreakpoint(breakpoint: XBreakpoint<*>) = update { breakpoints.add(breakpoint) }

  override fun unregisterBreakpoint(breakpoint: XBreakpoint<*>, temporary: Boolean) = update { breakpoints.remove(breakpoint) }

  private fun update(change: () -> Unit) {
    dapSession.getCommandProcessor().submitCommand {
      change()
      // One breakpoint or many give the same single filter; no setting of an individual breakpoint
      // is sent.
      val filters = if (breakpoints.isEmpty()) emptyArray() else arrayOf("uncaught")
      dapSession.server.setExceptionBreakpoints(SetExceptionBreakpointsArguments().also { it.filters = filters }).await()
    }
  }
}
