package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback

/** Prints what a debugged cell prints in the debug console. */
internal class JupyterDebugConsoleOutputCallback(private val processHandler: ProcessHandler) : JupyterExecutionCallback {
  override fun onOutput(text: String) = processHandler.notifyTextAvailable(text, ProcessOutputType.STDOUT)
}
