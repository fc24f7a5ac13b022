/*
 * Maps each trial page kind to a bundled JSON resource and wraps it as a content source loaded
 * through this class's own class loader.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.platform.trialPromotion.TrialPageKind
import com.intellij.platform.trialPromotion.vision.ContentSource
import com.intellij.platform.trialPromotion.vision.ResourceContentSource
import com.intellij.platform.trialPromotion.vision.TrialTabVisionContentProvider

private class PyTrialTabVisionContentProvider : TrialTabVisionContentProvider.ResourceProvider {

  override fun getResource(kind: TrialPageKind): ContentSource? {
    val fileName = when (kind) {
      TrialPageKind.TRIAL_STARTED -> "vision-trial-started.json"
      // Active and expiring-today pages share one file.
      TrialPageKind.TRIAL_ACTIVE, TrialPageKind.TRIAL_EXPIRING_TODAY -> "vision-trial-ongoing.json"
      TrialPageKind.TRIAL_ENDED -> "vision-trial-ended.json"
      // Returns null straight away, so error pages get no content and the name lookup is skipped.
      TrialPageKind.TRIAL_ERROR -> return null
      TrialPageKind.TRIAL_AVAILABLE -> "vision-trial-available.json"
      TrialPageKind.FREE -> "vision-unlock.json"
    }

    return getResource(fileName)
  }

  override fun getResource(name: String): ContentSource {
    // Prefixes the name with the trial folder, so "vision-unlock.json" resolves as
    // "trial/vision-unlock.json".
    return ResourceContentSource(PyTrialTabVisionContentProvider::class.java.classLoader, "trial/$name")
  }

}
