// Stand-in for the IDE platform's SDKs: only what this project calls.
package com.intellij.openapi.projectRoots

interface SdkAdditionalData

interface Sdk {
  val name: String
  val homePath: String?
  /** For example "Python 3.11.2". */
  val versionString: String?
  val sdkAdditionalData: SdkAdditionalData?
}
