// Stand-in for the Python plug-in's run target requests: only what this project calls.
package com.jetbrains.python.run.target

import com.intellij.execution.ExecutionException
import com.intellij.execution.target.TargetEnvironmentRequest

class PathPythonHelpersMapping(val targetPathFun: Lazy<String>?)

class PythonHelpersMappings(val helpers: List<PathPythonHelpersMapping>)

interface HelpersAwareTargetEnvironmentRequest {
  /** The target's own request; only this machine runs processes here, and it has none. */
  val targetEnvironmentRequest: TargetEnvironmentRequest get() = throw ExecutionException("Run targets are not available here")

  fun preparePyCharmHelpers(): PythonHelpersMappings
}
