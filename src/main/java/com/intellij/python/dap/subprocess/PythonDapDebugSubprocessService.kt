/*
 * Starts a DAP debug session for a Python subprocess described by a map of launch arguments.
 * runSubprocess wraps the map in a PythonDapSubprocessConfiguration, builds a debug
 * ExecutionEnvironment for it and stores the root job on it. createNewSession then picks a
 * launch-arguments provider, builds a DapProcessStarter and starts the session through
 * XDebuggerManager. Both session methods are marked to run on the EDT.
 */
package com.intellij.python.dap.subprocess

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DapProcessStarter
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import kotlinx.coroutines.Job

@Service(Service.Level.PROJECT)
class PythonDapDebugSubprocessService {
  @RequiresEdt
  fun runSubprocess(
    project: Project,
    args: Map<String, Any?>,
    parentSdk: Sdk? = null,
    rootJob: Job,
  ): XDebugSession? {
    // The "name" entry is used only if it is a String; otherwise null is passed and the
    // configuration falls back to its default name.
    val executionEnv = createDapSubprocessEnvironment(
      project,
      PythonDapSubprocessConfiguration(project, args, args["name"] as? String, parentSdk),
    )
    // The job is stored before createNewSession, so it is already on the environment when the
    // session starts.
    executionEnv.putUserData(DAP_ROOT_SESSION_JOB, rootJob)
    return createNewSession(project, executionEnv)
  }

  @RequiresEdt
  private fun createNewSession(
    project: Project,
    environment: ExecutionEnvironment,
  ): XDebugSessionImpl? {
    val runProfile = environment.getRunProfile()
    // The first provider that accepts the debug executor for this profile is used; with none, no
    // session is made and null is returned.
    val launchArgumentsProvider = DapLaunchArgumentsProvider.EP_NAME.extensionList.find {
      it.isApplicable(DefaultDebugExecutor.EXECUTOR_ID, runProfile)
    } ?: return null

    val launchArguments = launchArgumentsProvider.getLaunchArguments(project, runProfile)
    // The state is asserted non-null; this configuration's getState always returns a
    // PythonDapSubprocessState.
    val sessionStarter = DapProcessStarter(
      environment,
      environment.getExecutor(),
      environment.getState()!!,
      launchArguments.adapterId,
      launchArguments.request,
      launchArguments.arguments,
    )

    val startResult = XDebuggerManager.getInstance(project)
      .newSessionBuilder(sessionStarter)
      .sessionName(runProfile.name)
      .icon(runProfile.icon)
      .environment(environment)
      .startSession()
    // If the session is not an XDebugSessionImpl, no listener is added and null is returned.
    val session = startResult.session as? XDebugSessionImpl
    val sessionListener = object : XDebugSessionListener {}
    // Tie the listener to the run content descriptor when there is one
    startResult.runContentDescriptor?.let { descriptor -> session?.addSessionListener(sessionListener, descriptor) } ?: run {
      session?.addSessionListener(sessionListener)
    }
    return session
  }

  private fun createDapSubprocessEnvironment(project: Project, configuration: RunConfiguration): ExecutionEnvironment {
    // With no runner able to debug the configuration this throws, so runSubprocess fails instead
    // of returning null.
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.find {
      it.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration)
    } ?: throw IllegalStateException("No program runner for Debug")

    return ExecutionEnvironment(
      DefaultDebugExecutor.getDebugExecutorInstance(),
      runner,
      RunnerAndConfigurationSettingsImpl(
        RunManagerImpl.getInstanceImpl(project),
        configuration
      ),
      project,
    )
  }
}
