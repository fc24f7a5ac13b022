// Stand-in for the IDE platform's CodeVisionProviderFactory: only what this project calls.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.extensions.ExtensionPointName

interface CodeVisionProviderFactory {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CodeVisionProviderFactory> = ExtensionPointName("com.intellij.codeInsight.codeVisionProviderFactory")
  }
}
