package com.intellij.python.dap

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapLaunchArguments
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DapStartRequest
import com.intellij.python.dap.attach.PythonDapAttachConfiguration
import com.intellij.python.dap.run.providers.DebugpyConfigProvider
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfiguration
import com.jetbrains.python.run.AbstractPythonRunConfiguration

/**
 * The adapter, request and arguments that start a debugpy session for [profile]: a launch built by
 * the first [DebugpyConfigProvider] that supports a Python run configuration, or an attach for a
 * subprocess (the adapter's own configuration) or an attach configuration.
 */
fun createPythonDapLaunchArguments(profile: RunProfile): DapLaunchArguments = when (profile) {
  is PythonDapSubprocessConfiguration -> DapLaunchArguments(PythonDapAdapter, DapStartRequest.Attach, profile.args)
  is PythonDapAttachConfiguration -> DapLaunchArguments(PythonDapAdapter, DapStartRequest.Attach, mapOf("justMyCode" to profile.justMyCode))
  is AbstractPythonRunConfiguration<*> -> {
    @Suppress("UNCHECKED_CAST")
    val provider = DebugpyConfigProvider.EP_NAME.extensionList.firstOrNull { it.supports(profile) } as DebugpyConfigProvider<AbstractPythonRunConfiguration<*>>?
                   ?: throw ExecutionException(PythonDapBundle.message("pythonDap.run.configuration.unsupported.error"))
    DapLaunchArguments(PythonDapAdapter, DapStartRequest.Launch, provider.createConfig(profile).toLaunchArguments())
  }
  else -> throw ExecutionException(PythonDapBundle.message("pythonDap.run.configuration.unsupported.error"))
}

/** Gives the platform the launch arguments of the Python configurations that debugpy debugs. */
class PythonDapLaunchArgumentsProvider : DapLaunchArgumentsProvider {
  override fun isApplicable(executorId: String, profile: RunProfile): Boolean = isPythonDapSelectedAndApplicable(executorId, profile)

  override fun getLaunchArguments(project: Project, profile: RunProfile): DapLaunchArguments = createPythonDapLaunchArguments(profile)
}
