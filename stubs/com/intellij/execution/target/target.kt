// Stand-in for the IDE platform's run targets: only what this project calls. No target can be
// run here.
package com.intellij.execution.target

import com.intellij.openapi.projectRoots.SdkAdditionalData

abstract class TargetEnvironmentConfiguration

interface TargetBasedSdkAdditionalData : SdkAdditionalData {
  val targetEnvironmentConfiguration: TargetEnvironmentConfiguration?
}

class TargetedCommandLineBuilder {
  var exePath: String? = null
  var workingDirectory: String? = null
}
