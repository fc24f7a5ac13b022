/*
 * Records usage statistics for debugpy debugging under the "python.dap" event group. Four
 * registered IDE activities time the debugging startup, the adapter process startup, the adapter
 * connection and the debug session. Each start method returns a started activity, which its caller
 * keeps and finishes later. Starting the connection or the session also logs a plain event with
 * the request's name. Finishing the adapter startup logs whether it succeeded, and the remaining
 * methods each log a single event with no timing.
 */
package com.intellij.python.dap.statistics

import com.intellij.execution.configurations.RunProfile
import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapStartRequest
import com.jetbrains.python.debugger.PyDebuggerBackend

/**
 * Where a backend switch was made; its name is logged as the switch's source.
 */
enum class PyDebuggerBackendSwitchSource { TOOLBAR }

/** The usage events of debugging over debugpy. */
object PythonDapUsageCollector {
  private val GROUP = EventLogGroup("python.dap", 1)
  private val DEBUGGING_STARTUP = GROUP.registerIdeActivity("debugging.startup")
  private val ADAPTER_PROCESS_STARTUP = GROUP.registerIdeActivity("adapter.process.startup")
  private val ADAPTER_CONNECTION = GROUP.registerIdeActivity("adapter.connection")
  private val DEBUG_SESSION = GROUP.registerIdeActivity("debug.session")

  /**
   * Sends one event under the group's id; events with no fields pass an empty map.
   */
  private fun log(eventId: String, data: Map<String, Any?> = emptyMap()) = StandInEventLog.log(GROUP.id, eventId, data)

  fun debuggingStartup(project: Project): StructuredIdeActivity = DEBUGGING_STARTUP.started(project)

  fun adapterProcessStartup(project: Project): StructuredIdeActivity = ADAPTER_PROCESS_STARTUP.started(project)

  fun adapterConnection(project: Project, request: DapStartRequest): StructuredIdeActivity =
    ADAPTER_CONNECTION.started(project).also { log("adapter.connection.request", mapOf("request" to request.name)) }

  fun finishAdapterProcessStartup(activity: StructuredIdeActivity, success: Boolean) {
    activity.finished()
    log("adapter.startup.result", mapOf("success" to success))
  }

  /**
   * The configuration field is the run profile's simple class name, so two profile classes with
   * the same simple name log the same value.
   */
  fun startDebugSession(project: Project, request: DapStartRequest, arguments: Map<String, Any?>, profile: RunProfile): StructuredIdeActivity =
    DEBUG_SESSION.started(project).also { log("debug.session.kind", mapOf("request" to request.name, "configuration" to profile.javaClass.simpleName)) }

  fun logSubprocessSpawned(project: Project) = log("subprocess.spawned")

  fun logLauncherStarted(project: Project) = log("launcher.started")

  fun logBackendSwitched(project: Project, from: PyDebuggerBackend, to: PyDebuggerBackend, source: PyDebuggerBackendSwitchSource) =
    log("backend.switched", mapOf("from" to from.name, "to" to to.name, "source" to source.name))

  fun logReportIssueClicked(project: Project?) = log("report.issue.clicked")
}
