/*
 * Both overrides hand the module and its environment variable map to
 * DjangoUtil.addDjangoSettingsToEnv, one for a plain string map and one for a target-based
 * request.
 */
package com.intellij.python.django.gherkin

import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.module.Module
import com.intellij.python.django.util.DjangoUtil
import com.intellij.python.gherkin.bddConfiguration.PyBDDTestCommandLineStateEnvCustomization
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import java.util.function.Function

internal class DjangoBDDTestCommandLineStateEnvCustomization : PyBDDTestCommandLineStateEnvCustomization {
  /**
   * The helper gets the caller's mutable map itself, so any entries it sets stay visible after
   * this call.
   */
  override fun customizeEnvironmentVars(envs: MutableMap<String, String>, module: Module) {
    DjangoUtil.addDjangoSettingsToEnv(module, envs)
  }

  /**
   * Here each value is a Function of TargetEnvironment, so a value can be resolved later against
   * the environment built from the request.
   */
  override fun customizePythonExecutionEnvironmentVars(helpersAwareTargetRequest: HelpersAwareTargetEnvironmentRequest,
                                                       envs: Map<String, Function<TargetEnvironment, String>>, module: Module) {
    DjangoUtil.addDjangoSettingsToEnv(helpersAwareTargetRequest, module, envs)
  }
}
