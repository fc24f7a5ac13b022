// Stand-in for the IDE platform's statistics events and fields: only what this project calls.
// Logging an event hands its group, id and field values to StandInEventLog.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.project.Project

abstract class EventField<T>(val name: String)

class StringEventField(name: String) : EventField<String?>(name)

class BooleanEventField(name: String) : EventField<Boolean>(name)

object EventFields {
  @JvmStatic
  fun String(name: String, allowedValues: List<String>): StringEventField = StringEventField(name)

  @JvmStatic
  fun Boolean(name: String): BooleanEventField = BooleanEventField(name)
}

class EventId(private val group: EventLogGroup, private val eventId: String) {
  fun log(project: Project?) = StandInEventLog.log(group.id, eventId, emptyMap())
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(project: Project?, value: T) = StandInEventLog.log(group.id, eventId, mapOf(field.name to value))
}
