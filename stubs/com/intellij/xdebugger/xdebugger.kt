// Stand-in for the IDE platform's debugger manager: only what this project calls. A session
// starts its process at once, registers the breakpoints of the breakpoint manager with the
// process's handlers, and prints where the debuggee stops.
package com.intellij.xdebugger

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

interface XSourcePosition {
  val file: VirtualFile
  /** Zero-based. */
  val line: Int
}

interface XDebugSessionListener {
  fun sessionPaused() {}
  fun sessionStopped() {}
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

class XSessionStartedResult(val session: XDebugSession, val runContentDescriptor: RunContentDescriptor)

class XDebugSessionBuilder(private val project: Project, private val starter: XDebugProcessStarter) {
  private var environment: ExecutionEnvironment? = null
  private var name: String? = null

  fun environment(environment: ExecutionEnvironment) = apply { this.environment = environment }
  fun sessionName(name: String) = apply { this.name = name }
  fun icon(icon: Icon?) = this

  fun startSession(): XSessionStartedResult {
    val session = XDebugSessionImpl(project, environment, name ?: environment?.runProfile?.name ?: "Debug")
    // Listed once started: a session whose start failed is not listed.
    val descriptor = session.start(starter)
    XDebuggerManager.getInstance(project).debugSessions.add(session)
    return XSessionStartedResult(session, descriptor)
  }
}

@Service(Service.Level.PROJECT)
class XDebuggerManager(private val project: Project) {
  val debugSessions: MutableList<XDebugSession> = CopyOnWriteArrayList()
  val breakpointManager: XBreakpointManager = XBreakpointManager()
  val currentSession: XDebugSession? get() = debugSessions.lastOrNull()

  fun newSessionBuilder(starter: XDebugProcessStarter): XDebugSessionBuilder = XDebugSessionBuilder(project, starter)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}
