/*
 * Runs the debug executor for a cell of a Python notebook. It builds the cell's run state, reads
 * the step-into-my-code setting, and hands both to the platform's DAP starter with an attach
 * request. The debugger manager then starts a new session from that starter.
 */
package com.intellij.jupyter.py.dap

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.runners.RunnerSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.actions.JupyterCellRunProfile
import com.intellij.jupyter.py.dap.impl.JupyterPyDapDebugRunState
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.platform.dap.DapProcessStarter
import com.intellij.platform.dap.DapStartRequest
import com.intellij.xdebugger.XDebuggerManager

/**
 * Debugs a cell of a Python notebook: a session attached to the debugpy in the notebook's kernel
 * ([JupyterPyDapDebugAdapterDescriptor]), stepping into the user's code only as the notebook
 * settings say.
 */
internal class JupyterPyDapDebugRunner : ProgramRunner<RunnerSettings> {
  override fun getRunnerId(): String = "JupyterPyDapDebugRunner"

  /**
   * Accepts only the default debug executor with a cell profile whose notebook is a Python
   * notebook; any other combination is left to other runners.
   */
  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    executorId == DefaultDebugExecutor.EXECUTOR_ID && profile is JupyterCellRunProfile && profile.notebookFile.isPyNotebook()

  override fun execute(environment: ExecutionEnvironment) {
    val profile = environment.runProfile as JupyterCellRunProfile
    val state = JupyterPyDapDebugRunState(environment.project, profile.notebookFile, profile.cellPointer)
    // Sent as the attach request's justMyCode argument, which debugpy uses to decide whether
    // stepping enters library code; the setting is read once, when the session starts.
    val arguments = mapOf("justMyCode" to JupyterSettings.getInstance().isDebuggerStepIntoMyCodeOnly)
    val starter = DapProcessStarter(environment, environment.executor, state, JupyterPyDapAdapter, DapStartRequest.Attach, arguments)
    XDebuggerManager.getInstance(environment.project).newSessionBuilder(starter).environment(environment).startSession()
  }
}
