// Stand-in for the Python plug-in's run target requests: only what this project calls.
package com.jetbrains.python.run.target

import com.intellij.execution.target.TargetEnvironmentRequest

class PathPythonHelpersMapping(val targetPathFun: Lazy<String>?)

class PythonHelpersMappings(val helpers: List<PathPythonHelpersMapping>)

interface HelpersAwareTargetEnvironmentRequest {
  val targetEnvironmentRequest: TargetEnvironmentRequest

  fun preparePyCharmHelpers(): PythonHelpersMappings
}
