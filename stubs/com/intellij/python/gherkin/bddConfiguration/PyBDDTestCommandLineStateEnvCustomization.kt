// Stand-in for the Python BDD (behave, lettuce) plug-in's run-state extension: only what this
// project calls. A behave or lettuce run hands its environment to each extension before it starts.
package com.intellij.python.gherkin.bddConfiguration

import com.intellij.execution.target.TargetEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import java.util.function.Function

interface PyBDDTestCommandLineStateEnvCustomization {
  fun customizeEnvironmentVars(envs: MutableMap<String, String>, module: Module)

  fun customizePythonExecutionEnvironmentVars(helpersAwareTargetRequest: HelpersAwareTargetEnvironmentRequest,
                                              envs: Map<String, Function<TargetEnvironment, String>>, module: Module)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyBDDTestCommandLineStateEnvCustomization> =
      ExtensionPointName("com.intellij.python.gherkin.bddTestCommandLineStateEnvCustomization")
  }
}
