// Stand-in for the IDE platform's statistics event log: the events are kept in memory, in order,
// and printed to standard error when the system property idea.log.statistics is true.
package com.intellij.internal.statistic.eventLog

import java.util.concurrent.CopyOnWriteArrayList

object StandInEventLog {
  data class Event(val group: String, val eventId: String, val data: Map<String, Any?>)

  val events: MutableList<Event> = CopyOnWriteArrayList()

  @JvmStatic
  fun log(group: String, eventId: String, data: Map<String, Any?>) {
    val event = Event(group, eventId, data)
    events.add(event)
    if (System.getProperty("idea.log.statistics").toBoolean()) System.err.println("[statistics] $event")
  }
}
