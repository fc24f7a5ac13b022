package com.intellij.python.dap.statistics

import com.intellij.execution.configurations.RunProfile
import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapStartRequest
import com.jetbrains.python.debugger.PyDebuggerBackend

enum class PyDebuggerBackendSwitchSource { TOOLBAR }

/** The usage events of debugging over debugpy. */
object PythonDapUsageCollector {
  private const val GROUP = "python.dap"

  private fun log(eventId: String, data: Map<String, Any?> = emptyMap()) = StandInEventLog.log(GROUP, eventId, data)

  fun debuggingStartup(project: Project): StructuredIdeActivity = StructuredIdeActivity(GROUP, "debugging.startup")

  fun adapterProcessStartup(project: Project): StructuredIdeActivity = StructuredIdeActivity(GROUP, "adapter.process.startup")

  fun adapterConnection(project: Project, request: DapStartRequest): StructuredIdeActivity =
    StructuredIdeActivity(GROUP, "adapter.connection", mapOf("request" to request.name))

  fun finishAdapterProcessStartup(activity: StructuredIdeActivity, success: Boolean) {
    activity.finished(mapOf("success" to success))
  }

  fun startDebugSession(project: Project, request: DapStartRequest, arguments: Map<String, Any?>, profile: RunProfile): StructuredIdeActivity =
    StructuredIdeActivity(GROUP, "debug.session", mapOf("request" to request.name, "configuration" to profile.javaClass.simpleName))

  fun logSubprocessSpawned(project: Project) = log("subprocess.spawned")

  fun logLauncherStarted(project: Project) = log("launcher.started")

  fun logBackendSwitched(project: Project, from: PyDebuggerBackend, to: PyDebuggerBackend, source: PyDebuggerBackendSwitchSource) =
    log("backend.switched", mapOf("from" to from.name, "to" to to.name, "source" to source.name))

  fun logReportIssueClicked(project: Project?) = log("report.issue.clicked")
}
