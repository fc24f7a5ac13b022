// Stand-in for the IDE platform's debug session: only what this project calls.
package com.intellij.xdebugger.impl

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.actions.XDebuggerActions
import com.intellij.xdebugger.ui.DebuggerIcons
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

class XDebugSessionImpl(private val project: Project, private val environment: ExecutionEnvironment?, val sessionName: String) : XDebugSession {
  private lateinit var process: XDebugProcess
  private val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  @Volatile private var suspendContext: XSuspendContext? = null
  @Volatile private var stopped = false
  private lateinit var runContentDescriptor: RunContentDescriptor
  /** The debugger tab's toolbar, as the process leaves it. */
  val topToolbar = DefaultActionGroup(ActionManager.getInstance().getAction(XDebuggerActions.STEP_INTO))

  private val breakpointListener = object : XBreakpointListener {
    override fun breakpointAdded(breakpoint: XBreakpoint<*>) = handlers(breakpoint).forEach { it.registerBreakpoint(breakpoint) }
    override fun breakpointRemoved(breakpoint: XBreakpoint<*>) = handlers(breakpoint).forEach { it.unregisterBreakpoint(breakpoint, false) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun handlers(breakpoint: XBreakpoint<*>) =
    process.getBreakpointHandlers().filter { it.breakpointTypeClass.isInstance(breakpoint.type) } as List<XBreakpointHandler<XBreakpoint<*>>>

  fun start(starter: XDebugProcessStarter): RunContentDescriptor {
    process = starter.start(this)
    val console = process.createConsole()
    process.registerAdditionalActions(DefaultActionGroup(), topToolbar, DefaultActionGroup())
    if (!process.initBreakpointsCustomWay()) initBreakpoints()
    runContentDescriptor = RunContentDescriptor(console, process.processHandler, sessionName)
    process.sessionInitialized()
    return runContentDescriptor
  }

  /**
   * The parent is ignored here; the platform's session removes the listener when the parent is
   * disposed.
   */
  fun addSessionListener(listener: XDebugSessionListener, parent: Disposable? = null) {
    listeners.add(listener)
  }

  override fun addSessionListener(listener: XDebugSessionListener) = addSessionListener(listener, null)

  override fun initBreakpoints() {
    if (!process.checkCanInitBreakpoints()) return
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
    breakpoints.allBreakpoints.forEach(breakpointListener::breakpointAdded)
    breakpoints.listeners.add(breakpointListener)
  }

  override fun getProject(): Project = project
  override fun getDebugProcess(): XDebugProcess = process
  override fun getRunProfile(): RunProfile? = environment?.runProfile
  override fun getExecutionEnvironment(): ExecutionEnvironment? = environment
  override fun getSuspendContext(): XSuspendContext? = suspendContext
  override fun getCurrentStackFrame(): XStackFrame? = suspendContext?.getTopFrame()
  override fun isStopped(): Boolean = stopped
  override fun getRunContentDescriptor(): RunContentDescriptor = runContentDescriptor

  /**
   * Printed to standard output here; the platform's session shows the message in the IDE.
   */
  override fun reportError(message: String) = println("[debugger] $sessionName: $message")

  /**
   * Printed here with a one-based line; the platform's session puts the icon and message on the
   * breakpoint in the editor.
   */
  override fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?) {
    val state = if (icon === DebuggerIcons.VERIFIED_BREAKPOINT_ICON) "verified" else if (icon === DebuggerIcons.INVALID_BREAKPOINT_ICON) "invalid" else "unverified"
    println("[debugger] breakpoint ${breakpoint.fileUrl}:${breakpoint.line + 1} $state${errorMessage?.let { ": $it" } ?: ""}")
  }

  override fun positionReached(suspendContext: XSuspendContext) {
    this.suspendContext = suspendContext
    val position = suspendContext.getTopFrame()?.getSourcePosition()
    println("[debugger] $sessionName paused at ${position?.let { "${it.file.path}:${it.line + 1}" }}")
    listeners.forEach { it.sessionPaused() }
  }

  /**
   * Only clears the context here; the platform's session also tells its listeners it resumed.
   */
  override fun sessionResumed() {
    suspendContext = null
  }

  override fun resume() {
    val context = suspendContext
    sessionResumed()
    process.resume(context)
  }

  override fun stop() {
    if (stopped) return
    stopped = true
    XDebuggerManager.getInstance(project).breakpointManager.listeners.remove(breakpointListener)
    XDebuggerManager.getInstance(project).debugSessions.remove(this)
    process.stopAsync()
    process.processHandler.destroyProcess()
    println("[debugger] $sessionName stopped")
    listeners.forEach { it.sessionStopped() }
  }
}
