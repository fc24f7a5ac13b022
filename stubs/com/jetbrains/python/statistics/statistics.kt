// Stand-in for the Python plug-in's interpreter statistics: only what this project calls. An SDK
// on a run target (its additional data names a target configuration) is not local.
package com.jetbrains.python.statistics

import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.openapi.projectRoots.Sdk

enum class InterpreterTarget { LOCAL, TARGET }

fun getExecutionType(sdk: Sdk): InterpreterTarget =
  if ((sdk.sdkAdditionalData as? TargetBasedSdkAdditionalData)?.targetEnvironmentConfiguration != null) InterpreterTarget.TARGET
  else InterpreterTarget.LOCAL
