/*
 * Logs usage events for PyO3 navigation and native debug sessions under the "python.pyo3" group.
 * Each method sends one event whose fields are the enum names of its arguments.
 */
package com.intellij.python.pro.rust

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.project.Project

/** The usage events of PyO3 navigation and native (LLDB) debugging. */
object Pyo3UsageCollector {
  private val GROUP = EventLogGroup("python.pyo3", 1)

  enum class NavigationDirection { PYI_TO_RUST }

  enum class NativeSessionKind { LAUNCH_DEBUGPY }

  /**
   * Why a native session failed: no LLDB was found, or an exception was thrown while launching.
   */
  enum class NativeSessionFailureReason { LLDB_UNAVAILABLE, LAUNCH_EXCEPTION }

  private fun log(eventId: String, data: Map<String, Any?>) = StandInEventLog.log(GROUP.id, eventId, data)

  fun logNavigationUsed(project: Project, direction: NavigationDirection) = log("navigation.used", mapOf("direction" to direction.name))

  fun logNativeSessionStarted(project: Project, kind: NativeSessionKind) = log("native.session.started", mapOf("kind" to kind.name))

  /**
   * Logs both the session kind and the reason, for example kind LAUNCH_DEBUGPY with reason
   * LLDB_UNAVAILABLE.
   */
  fun logNativeSessionFailed(project: Project, kind: NativeSessionKind, reason: NativeSessionFailureReason) =
    log("native.session.failed", mapOf("kind" to kind.name, "reason" to reason.name))
}
