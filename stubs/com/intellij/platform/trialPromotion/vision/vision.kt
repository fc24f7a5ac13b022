// Stand-in for the IDE platform's trial tab content ("vision" pages): only what this project calls.
// The host picks the page kind from the trial state and asks the registered providers for the
// page's content; a resource content is a JSON file that a class loader finds.
package com.intellij.platform.trialPromotion.vision

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.trialPromotion.TrialPageKind

interface ContentSource

data class ResourceContentSource(val classLoader: ClassLoader, val path: String) : ContentSource

interface TrialTabVisionContentProvider {
  fun getResource(kind: TrialPageKind): ContentSource?

  interface ResourceProvider : TrialTabVisionContentProvider {
    fun getResource(name: String): ContentSource?
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<TrialTabVisionContentProvider> = ExtensionPointName("com.intellij.trialTabVisionContentProvider")
  }
}
