// Stand-in for the IDE platform's FeatureUsageTracker: only what this project calls. A used
// feature goes to the stand-in event log.
package com.intellij.featureStatistics

import com.intellij.internal.statistic.eventLog.StandInEventLog

class FeatureUsageTracker {
  fun triggerFeatureUsed(featureId: String) = StandInEventLog.log("productivity", "feature.used", mapOf("id" to featureId))

  companion object {
    private val instance = FeatureUsageTracker()

    @JvmStatic
    fun getInstance(): FeatureUsageTracker = instance
  }
}
