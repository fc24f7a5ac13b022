// Stand-in for the IDE platform's LifecycleUsageTriggerCollector: only what this project calls.
// Hands the event to the stand-in event log.
package com.intellij.featureStatistics.fusCollectors

import com.intellij.internal.statistic.eventLog.StandInEventLog

object LifecycleUsageTriggerCollector {
  @JvmStatic
  fun onIdeStart() = StandInEventLog.log("lifecycle", "ide.start", emptyMap())
}
