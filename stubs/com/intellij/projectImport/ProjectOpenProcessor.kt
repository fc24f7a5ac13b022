// Stand-in for the IDE platform's ProjectOpenProcessor: only what this project calls.
package com.intellij.projectImport

import com.intellij.openapi.extensions.ExtensionPointName

abstract class ProjectOpenProcessor {
  companion object {
    @JvmField
    val EXTENSION_POINT_NAME: ExtensionPointName<ProjectOpenProcessor> = ExtensionPointName("com.intellij.projectOpenProcessor")
  }
}
