package com.intellij.python.dap

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.registry.Registry
import com.intellij.python.dap.attach.PythonDapAttachConfiguration
import com.intellij.python.dap.run.providers.DebugpyConfigProvider
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfiguration
import com.intellij.python.dap.target.debugpyTargetFor
import com.jetbrains.python.PythonRuntimeService
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import org.jetbrains.annotations.ApiStatus

/**
 * Returns true if the given debug session with the given [executorId] should be launched using Python Debug Adapter Protocol.
 */
fun isPythonDapSelectedAndApplicable(executorId: String, profile: RunProfile): Boolean =
  isPythonDapApplicable(executorId, profile) && when (profile) {
    is PythonDapAttachConfiguration -> true
    is PythonDapSubprocessConfiguration -> true
    else -> isDebugpySelected(profile)
  }

/**
 * Checks if Python Debug Adapter Protocol is applicable based on the given arguments.
 *
 * @param executorId the id of the executor. Only 'Debug' executor is supported.
 * @param profile the run profile.
 */
internal fun isPythonDapApplicable(executorId: String, profile: RunProfile): Boolean {
  // Run and other executors never use DAP.
  if (executorId != DefaultDebugExecutor.EXECUTOR_ID) return false

  // The registry flag gates every case, including attach and subprocess.
  if (!isDebugpyFeatureEnabled()) return false

  when (profile) {
    is PythonDapAttachConfiguration -> {
      // Attach and subprocess sessions skip the SDK and target checks.
      return true
    }
    is PythonDapSubprocessConfiguration -> {
      return true
    }
    else -> {
      // Non-Python profiles and configurations without an SDK fall back to the other debugger.
      val runConfig = profile as? AbstractPythonRunConfiguration<*> ?: return false
      val sdk = runConfig.sdk ?: return false
      if (!isDebugpyLaunchableWithSdk(sdk)) return false

      val target = debugpyTargetFor(sdk)
      // local: debugpy can start directly
      if (!target.isTargetBased) return true

      // target-based: allowed only if a config provider supports target-based execution for this configuration
      return DebugpyConfigProvider.EP_NAME.extensionList.any {
        // One provider must both accept the configuration and support target-based execution.
        it.supports(runConfig) && it.supportsTargetBasedExecution(runConfig)
      }
    }
  }
}

@ApiStatus.Internal
fun isDebugpyLaunchableWithSdk(sdk: Sdk): Boolean {
  // Requires a supported target and Python 3.9 or newer.
  return debugpyTargetFor(sdk).isSupported &&
         !PythonRuntimeService.getInstance().getLanguageLevelForSdk(sdk).isOlderThan(LanguageLevel.PYTHON39)
}

/**
 * Debugpy is selected if it is a Python run configuration and the selected debugger backend in [PyDebuggerOptionsProvider]
 * is DEBUGPY.
 */
private fun isDebugpySelected(profile: RunProfile): Boolean {
  val runConfig = profile as? AbstractPythonRunConfiguration<*> ?: return false
  // A configuration without a project never counts as selected.
  return runConfig.project?.let {
    PyDebuggerOptionsProvider.getInstance(it).selectedBackend == PyDebuggerBackend.DEBUGPY
  } ?: false
}

/**
 * Feature flag read from the registry.
 */
private fun isDebugpyFeatureEnabled(): Boolean = Registry.get("debugpy.dap.is.enable").asBoolean()
