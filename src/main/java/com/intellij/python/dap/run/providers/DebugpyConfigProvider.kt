/*
 * Builds a debugpy launch configuration from a Python run configuration; implementations are
 * registered under EP_NAME. createConfig resolves the SDK's debugpy target, collects the
 * interpreter path, interpreter options and a merged environment, and maps the working directory
 * and path mappings onto the target. It then passes this shared config to addCustomArgs, where
 * each provider adds the parts specific to its configuration type.
 */
package com.intellij.python.dap.run.providers

import com.intellij.execution.ExecutionException
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.execution.util.configureEnvsFromFiles
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.python.dap.PythonDapBundle
import com.intellij.python.dap.run.DebugpyRunConfig
import com.intellij.python.dap.target.debugpyTargetFor
import com.intellij.util.EnvironmentUtil
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import com.jetbrains.python.run.PythonCommandLineState
import com.jetbrains.python.sdk.PythonEnvUtil
import org.jetbrains.annotations.ApiStatus
import kotlin.text.Charsets

@ApiStatus.Internal
interface DebugpyConfigProvider<C : AbstractPythonRunConfiguration<*>> {
  fun supports(configuration: AbstractPythonRunConfiguration<*>): Boolean

  fun addCustomArgs(configuration: C, commonConfig: DebugpyRunConfig): DebugpyRunConfig

  /**
   * Whether this provider may emit a target-based debugpy config due to [com.intellij.python.dap.target.DebugpyTargetEnvironment.isTargetBased].
   */
  fun supportsTargetBasedExecution(configuration: AbstractPythonRunConfiguration<*>): Boolean = true

  @Suppress("UNCHECKED_CAST")
  fun createConfig(configuration: C): DebugpyRunConfig {
    val sdk = configuration.sdk ?: throw IllegalArgumentException("Python interpreter is not specified")
    val target = debugpyTargetFor(sdk)
    // Fails before any environment work when the SDK's target cannot run debugpy.
    if (!target.isSupported) {
      throw ExecutionException(PythonDapBundle.message("pythonDap.run.configuration.remoteSdk.notSupported.error"))
    }
    val interpreterPath = sdk.homePath?.let { target.normalizePythonPath(it) }
                          ?: throw IllegalArgumentException("Python interpreter path is not specified")

    val pyOpts = ProgramParametersConfigurator.expandMacrosAndParseParameters(configuration.interpreterOptions)
    // HashMap(...) copies the IDE process environment, so the puts below never write into the
    // shared map; without parent envs the map starts empty.
    val inputEnvs = if (configuration.isPassParentEnvs) HashMap(EnvironmentUtil.getEnvironmentMap()) else HashMap<String, String>()

    // Order matters because later puts win: explicit configuration envs override env-file values,
    // which override the computed PYTHONPATH.
    inputEnvs.putAll(PythonCommandLineState.buildPythonPath(configuration, true))
    inputEnvs.putAll(configureEnvsFromFiles(configuration, true))
    inputEnvs.putAll(configuration.envs)
    PythonCommandLineState.addCommonAndVirtualEnvVariables(configuration.project, configuration, inputEnvs, PythonCommandLineState.shouldAddPyCharmHosted(sdk))
    PythonEnvUtil.setupEncodingEnvs(inputEnvs, Charsets.UTF_8)
    // PYTHONPATH holds a list of local paths, so it is translated entry by entry after sanitizing;
    // when the key is absent nothing is added.
    target.sanitizeEnv(inputEnvs)
    inputEnvs["PYTHONPATH"]?.let { inputEnvs["PYTHONPATH"] = target.mapPathListToTarget(it) }

    val commonDebugpyRunConfig = DebugpyRunConfig(
      pythonPath = interpreterPath,
      pythonOptions = pyOpts,
      env = inputEnvs,
      justMyCode = configuration.shouldDebugJustMyCode(),
    )
    val workingDirectory = configuration.workingDirectorySafe
    commonDebugpyRunConfig.cwd = target.mapToTargetPath(workingDirectory)
    commonDebugpyRunConfig.pathMappings = target.getDebugpyPathMappings()

    // The provider receives the already-filled common config and returns the final one, usually
    // the same instance after mutation.
    return addCustomArgs(configuration, commonDebugpyRunConfig)
  }

  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<DebugpyConfigProvider<*>> =
      ExtensionPointName.create("com.intellij.python.dap.run.debugpyConfigProvider")
  }
}
