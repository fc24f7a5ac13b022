package com.intellij.python.dap

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapAdapterId
import kotlinx.coroutines.CoroutineScope

/** The debugpy adapter, as the id of its descriptor and of its launch arguments. */
object PythonDapAdapter : DapAdapterId("debugpy")

/** The project's scope for adapter processes and the requests that outlive one command. */
@Service(Service.Level.PROJECT)
class PythonDapCoroutineScopeHolder(val scope: CoroutineScope) {
  companion object {
    fun scope(project: Project): CoroutineScope = project.service<PythonDapCoroutineScopeHolder>().scope
  }
}

/** The body of debugpy's "debugpySockets" event. */
class DebugpySocketsEventArguments(val sockets: List<DebugpySocketInfo> = emptyList())

data class DebugpySocketInfo(val host: String, val port: Int, val internal: Boolean = false)
