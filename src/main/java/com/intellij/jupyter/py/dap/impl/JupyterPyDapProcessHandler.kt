package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.platform.dap.DapDebugSession
import kotlinx.coroutines.CoroutineScope

/**
 * The process of a cell's debug session. The kernel runs the cell, so destroying the process stops
 * the session; the process ends when the DAP session has stopped.
 */
internal class JupyterPyDapProcessHandler(scope: CoroutineScope, dapDebugSession: DapDebugSession) : ProcessHandler() {
  @Volatile
  private var stopSession: () -> Unit = {}

  init {
    dapDebugSession.sessionStopped.invokeOnCompletion { notifyProcessTerminated() }
  }

  fun setStopSession(stop: () -> Unit) {
    stopSession = stop
  }

  override fun destroyProcess() = stopSession()
}
