/*
 * Builds an attach session by reusing the subprocess run state with an empty argument map and this
 * configuration's name. The justMyCode value is read when the attach arguments are built.
 */
package com.intellij.python.dap.attach

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfiguration
import com.intellij.python.dap.subprocess.PythonDapSubprocessState

/** Attaches to a debugpy adapter that listens at [remoteAddress] (`host:port`). */
class PythonDapAttachConfiguration(
  private val project: Project,
  val remoteAddress: String?,
  var justMyCode: Boolean = true,
) : RunProfile {
  /**
   * Without an address the name falls back to "debugpy"; getState also passes this name on to the
   * subprocess configuration.
   */
  override fun getName(): String = remoteAddress ?: "debugpy"

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState =
    PythonDapSubprocessState(PythonDapSubprocessConfiguration(project, emptyMap(), name), environment)
}
