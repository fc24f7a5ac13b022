/*
 * Fills in the script-specific part of a debugpy config for ordinary Python run configurations:
 * the target, the transport and the script arguments.
 */
package com.intellij.python.dap.run.providers.runProviders.impl

import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.python.dap.run.DebugpyRunConfig
import com.intellij.python.dap.run.ModuleOrProgram
import com.intellij.python.dap.run.getProgramPath
import com.intellij.python.dap.run.providers.TypedDebugpyConfigProvider
import com.intellij.python.dap.target.debugpyTargetFor
import com.jetbrains.python.run.PythonRunConfiguration

class PythonRunConfigProvider : TypedDebugpyConfigProvider<PythonRunConfiguration>(PythonRunConfiguration::class) {
  @Suppress("detekt:SpreadOperator")
  override fun addCustomArgs(configuration: PythonRunConfiguration, commonConfig: DebugpyRunConfig): DebugpyRunConfig {
    val target = configuration.sdk?.let { debugpyTargetFor(it) }
    // In module mode the script name is a module name and passes unchanged; otherwise it is
    // resolved against the working directory and mapped to the target when an SDK exists.
    val scriptPath = if (configuration.isModuleMode) {
      configuration.scriptName
    }
    else {
      val localPath = getProgramPath(configuration.project, configuration.scriptName, configuration.workingDirectorySafe).toString()
      target?.mapToTargetPath(localPath) ?: localPath
    }
    commonConfig.target = if (configuration.isModuleMode) ModuleOrProgram.Module(scriptPath).path else ModuleOrProgram.Program(scriptPath).path
    // Keeps the existing transport when there is no SDK or the target supplies none.
    commonConfig.transport = target?.transport ?: commonConfig.transport
    // Script parameters are appended after any args already present in the common config.
    commonConfig.args.addAll(ProgramParametersConfigurator.expandMacrosAndParseParameters(configuration.scriptParameters))
    return commonConfig
  }
}
