/*
 * Launches Python run configurations under the debugpy backend through a DAP process starter. The
 * public execute binds a copy of the environment to this runner, gets its run profile state, and
 * lets the execution manager call the private overload. That overload builds launch arguments from
 * the run configuration and wraps them in a DapProcessStarter. It then opens a debugger session
 * and returns the session's content descriptor as an already resolved promise.
 */
package com.intellij.python.dap

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.platform.dap.DapProcessStarter
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.debugger.PyDebugBackendRunner
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.run.AbstractPythonRunConfiguration

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

@ApiStatus.Internal
class PythonDebugpyBackendRunner : PyDebugBackendRunner {
  override val backend: PyDebuggerBackend = PyDebuggerBackend.DEBUGPY

  override fun getRunnerId(): String {
    return "PythonDebugpyRunner"
  }

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Both conditions must hold: the profile is a Python run configuration, and
    // isPythonDapSelectedAndApplicable accepts it for this executor.
    return profile is AbstractPythonRunConfiguration<*> && isPythonDapSelectedAndApplicable(executorId, profile)
  }

  override fun execute(environment: ExecutionEnvironment) {
    val backendRunnerEnv = environment.withBackendRunner(this)
    // A null state leaves nothing to run, so execution stops without starting anything.
    val runProfileState = backendRunnerEnv.state ?: return

    ExecutionManager
      .getInstance(environment.project)
      .startRunProfile(environment) {
        execute(environment, backendRunnerEnv, runProfileState)
      }
  }

  /**
   * The original environment supplies the run profile, executor and project, while the
   * runner-bound copy is what the process starter receives.
   */
  private fun execute(environment: ExecutionEnvironment, backendRunnerEnv: ExecutionEnvironment, runProfileState: RunProfileState): Promise<RunContentDescriptor?> {
    val runConfiguration = environment.runProfile
    val launchRequestArguments = createPythonDapLaunchArguments(runConfiguration)

    val processStarter = DapProcessStarter(
      backendRunnerEnv,
      environment.executor,
      runProfileState,
      launchRequestArguments.adapterId,
      launchRequestArguments.request,
      launchRequestArguments.arguments,
    )

    // Only the debug executor id starts a session; any other id throws IllegalArgumentException
    // instead of returning a promise.
    return when (environment.executor.id) {
      ToolWindowId.DEBUG -> XDebuggerManager.getInstance(environment.project)
        .newSessionBuilder(processStarter)
        .environment(environment)
        .startSession()
        .runContentDescriptor
        .let { Promises.resolvedPromise(it) }

      else -> throw IllegalArgumentException("Unsupported executor id: ${environment.executor.id}")
    }
  }
}
