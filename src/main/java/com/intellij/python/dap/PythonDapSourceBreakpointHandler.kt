/*
 * Mirrors IDE line breakpoints into DAP source breakpoints, one DAP breakpoint per IDE breakpoint,
 * by running each add or remove as a command on the session's command processor. Registration
 * builds a DapSourceBreakpoint, stores it in a map keyed by the IDE breakpoint, and hands it to
 * the breakpoint manager. Unregistration looks the breakpoint up in that map and removes it.
 * Removals are submitted asynchronously, and their handles are queued so awaitPendingRemovals can
 * suspend until they have finished.
 */
package com.intellij.python.dap

import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapSourceBreakpoint
import com.intellij.platform.dap.SourcePosition
import com.intellij.platform.dap.TextPosition
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.Deferred

/**
 * Handles adding and removing XBreakpoints of a given type.
 *
 * This implementation assigns XBreakpoint to DapSourceBreakpoint 1:1.
 */
internal class PythonDapSourceBreakpointHandler(
  breakpointTypeClass: Class<out XLineBreakpointType<*>>,
  private val dapSession: DapDebugSession,
  private val xDebugSession: XDebugSession,
) : XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {

  /**
   * Read and written only inside submitted commands, so unregisterBreakpoint finds exactly what
   * registerBreakpoint stored.
   */
  private val ideToDapBreakpoints: HashMap<XLineBreakpoint<*>, DapSourceBreakpoint> = HashMap()

  // Submitted removals that may still be running; drained by awaitPendingRemovals.
  private val pendingRemovals = ConcurrentLinkedQueue<Deferred<Any?>>()

  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    // A breakpoint with no source position is skipped, so it never gets a map entry, and a later
    // unregister of it does nothing.
    val sourcePosition = breakpoint.sourcePosition ?: return
    dapSession.getCommandProcessor().submitCommand {
      val dapPosition = SourcePosition(sourcePosition.file, TextPosition(sourcePosition.line + 1, 0))

      val breakpointConditionExpression = breakpoint.conditionExpression?.expression
      val dapBreakpoint = DapSourceBreakpoint.create(
        xDebugSession,
        dapPosition,
        breakpointConditionExpression,
        breakpoint,
      )
      ideToDapBreakpoints[breakpoint] = dapBreakpoint
      with(dapSession.breakpointManager) {
        addSourceBreakpoint(dapBreakpoint)
      }
    }
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    val deferred = dapSession.getCommandProcessor().submitCommandAsync {
      // If there is no entry, because the breakpoint was never registered or was already removed,
      // the command ends without touching the breakpoint manager.
      val dapBreakpoint = ideToDapBreakpoints.remove(breakpoint) ?: return@submitCommandAsync
      with(dapSession.breakpointManager) {
        removeSourceBreakpoint(dapBreakpoint)
      }
    }
    pendingRemovals.add(deferred)
  }

  internal suspend fun awaitPendingRemovals() {
    while (true) {
      // Loops until the queue is empty, so removals queued while an earlier one is awaited are
      // drained too.
      val pendingRemoval = pendingRemovals.poll() ?: return
      pendingRemoval.await()
    }
  }
}
