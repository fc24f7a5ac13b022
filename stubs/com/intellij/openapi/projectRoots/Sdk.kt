// Stand-in for the IDE platform's Sdk: only what this project calls. An SDK's home is its
// interpreter or JDK path; its version string reads like "Python 3.11.2".
package com.intellij.openapi.projectRoots

open class Sdk(val name: String, val homePath: String?, val versionString: String? = null, val sdkAdditionalData: SdkAdditionalData? = null)
