// Stand-in for the IDE platform's StructuredIdeActivity: only what this project calls. Its start
// and finish go to the stand-in event log.
package com.intellij.internal.statistic

import com.intellij.internal.statistic.eventLog.StandInEventLog

class StructuredIdeActivity(private val group: String, private val eventId: String, data: Map<String, Any?> = emptyMap()) {
  private val startNanos = System.nanoTime()

  init {
    StandInEventLog.log(group, "$eventId.started", data)
  }

  fun finished(data: Map<String, Any?> = emptyMap()): StructuredIdeActivity = apply {
    StandInEventLog.log(group, "$eventId.finished", data + ("duration_ms" to (System.nanoTime() - startNanos) / 1_000_000))
  }
}
