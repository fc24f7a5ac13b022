// Stand-in for the IDE platform's intention menu contributors: only what this project calls.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.extensions.ExtensionPointName

interface IntentionMenuContributor {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<IntentionMenuContributor> = ExtensionPointName("com.intellij.intentionMenuContributor")
  }
}

class GutterIntentionMenuContributor : IntentionMenuContributor
