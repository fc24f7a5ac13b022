// Stand-in for the IDE platform's structured activities: only what this project calls. Starting and
// finishing one log the events `<activity>.started` and `<activity>.finished` of its group.
package com.intellij.internal.statistic

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.project.Project

class IdeActivityDefinition(private val group: EventLogGroup, private val activityName: String) {
  fun started(project: Project?): StructuredIdeActivity {
    StandInEventLog.log(group.id, "$activityName.started", emptyMap())
    return StructuredIdeActivity { StandInEventLog.log(group.id, "$activityName.finished", emptyMap()) }
  }
}

class StructuredIdeActivity(private val onFinished: () -> Unit) {
  fun finished() = onFinished()
}
