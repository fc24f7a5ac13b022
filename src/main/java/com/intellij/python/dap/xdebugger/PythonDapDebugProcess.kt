/*
 * Connects the IDE's Python debugger interfaces (variable and frame access, debug console, Step
 * Into My Code / All Code) to a Debug Adapter Protocol session by extending the generic DAP debug
 * process. Variable, evaluation and table calls go to a PythonDapFrameAccessor, and console calls
 * go to a PythonDapConsole. Adapter output events are routed into the process handler, and a
 * telemetry event can switch debugpyEdition from EXTERNAL to BUNDLED. That edition decides how a
 * justMyCode toggle is applied: sent live to the adapter, or written to the run configuration and
 * followed by a restart (launch) or a notice (attach). The justMyCode value read at construction
 * is compared with the run profile's live value to tell whether a change is still pending.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.platform.dap.xdebugger.DapXDebugSessionState
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.python.dap.PyDapBreakpointHandlerFactory
import com.intellij.python.dap.PythonDapBundle
import com.intellij.python.dap.PythonDapConsole
import com.intellij.python.dap.PythonDapExceptionBreakpointHandler
import com.intellij.python.dap.PythonDapFrameAccessor
import com.intellij.python.dap.PythonDapSourceBreakpointHandler
import com.intellij.python.dap.SetDebuggerPropertyParams
import com.intellij.python.dap.attach.PythonDapAttachConfiguration
import com.intellij.python.dap.setDebuggerProperty
import com.intellij.python.dap.statistics.PythonDapUsageCollector
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.actions.XDebuggerActions
import com.jetbrains.python.console.pydev.PydevCompletionVariant
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugProcessWithConsole
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyExceptionBreakpointType
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyReferrersLoader
import com.jetbrains.python.debugger.PyStepIntoSupport
import com.jetbrains.python.debugger.PyVariableViewSettings
import com.jetbrains.python.debugger.WatchReturnValuesAction
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import com.jetbrains.python.debugger.pydev.PyDebugCallback
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import com.jetbrains.python.run.SimpleProcessHandler
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType

import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.eclipse.lsp4j.debug.OutputEventArguments
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import org.jetbrains.concurrency.Promise

/**
 * Python-specific DAP debug process whose justMyCode state, console stdin and usage-statistics
 * activities are held here, while session lifecycle, stepping and stopping come from
 * DapXDebugProcess.
 */
@ApiStatus.Internal
open class PythonDapDebugProcess(
  session: XDebugSession,
  dapDebugSession: DapDebugSession,
  private val xDebugProcessScope: CoroutineScope,
  globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  private val executionEnvironment: ExecutionEnvironment,
  private val executionResult: ExecutionResult?,
  private val startRequestType: DapStartRequest,
  private val startRequestArguments: Map<String, Any?>,
  private val debuggerStartActivity: StructuredIdeActivity? = null,
  private val debugProcessHandler: ProcessHandler? = null,
) : DapXDebugProcess(session,
                     dapDebugSession,
                     xDebugProcessScope,
                     globalScope,
                     debugAdapterDescriptor,
                     executionEnvironment,
                     executionResult,
                     startRequestType,
                     startRequestArguments),
  PyDebugProcessWithConsole, PyFrameAccessor, PyStepIntoSupport {

  private companion object {
    /**
     * Substring looked for in the telemetry event's packageVersion; a match marks the running
     * debugpy as BUNDLED.
     */
    const val BUNDLED_DEBUGPY_VERSION: String = "jb_bundled"


    /**
     * Compared with the whole output text of a telemetry event to recognise debugpy's own
     * telemetry.
     */
    const val DEBUGPY_PACKAGE_NAME: String = "debugpy"
  }


  /**
   * This property is initially set to EXTERNAL and may be changed to BUNDLED in a [formatAndPrintOutput]
   */
  val debugpyEdition: MutableStateFlow<DebugpyEdition> = MutableStateFlow(DebugpyEdition.EXTERNAL)

  private val _editorsProvider = PyDebuggerEditorsProvider()

  private val dapConsole = PythonDapConsole(dapDebugSession, session, processHandler)

  @Volatile
  private var stdinStream: OutputStream? = null

  /**
   * Until this is called, getDebugConsoleInputStream returns null.
   */
  internal fun connectStdin(stream: OutputStream) {
    this.stdinStream = stream
  }

  override fun getEditorsProvider(): PyDebuggerEditorsProvider = _editorsProvider

  /**
   * Step Into My Code is available only when the session runs with justMyCode enabled.
   */
  override fun isStepIntoMyCodeAvailable(): Boolean = sessionJustMyCode

  /**
   * Null when the session runs without justMyCode, because All Code stepping is then available.
   * Otherwise a pending change is reported before the external-debugpy case. Example: session
   * started with justMyCode true, run config since switched to false, so justMyCodeChangeApplied
   * is true and the "changed" message is chosen.
   */
  override val stepIntoAllCodeUnavailableReason: String?
    get() = when {
      !sessionJustMyCode -> null
      justMyCodeChangeApplied ->
        PythonDapBundle.message("debugger.dap.step.into.all.code.unavailable.my.code.changed")
      requiresRestartOnJustMyCodeChange ->
        PythonDapBundle.message("debugger.dap.step.into.all.code.unavailable.my.code.attach")
      else -> PythonDapBundle.message("debugger.dap.step.into.all.code.unavailable.my.code")
    }

  // -------------------------------------------------------------------------
  // Justmycode change
  // -------------------------------------------------------------------------
  private var sessionJustMyCode: Boolean = run {
    // Snapshot taken at construction; unlike runConfigJustMyCode it is not re-read, and it changes
    // only in the BUNDLED branch of applyJustMyCodeChange. Profiles of any other type count as
    // false.
    when (val config = executionEnvironment.runProfile) {
      is AbstractPythonRunConfiguration<*> -> config.shouldDebugJustMyCode()
      is PythonDapAttachConfiguration -> config.justMyCode
      else -> false
    }
  }

  /**
   * Reads the run profile's current setting, which may already differ from sessionJustMyCode after
   * a toggle.
   */
  private fun runConfigJustMyCode(): Boolean {
    return when (val config = executionEnvironment.runProfile) {
      is AbstractPythonRunConfiguration<*> -> config.shouldDebugJustMyCode()
      is PythonDapAttachConfiguration -> config.justMyCode
      else -> false
    }
  }

  /**
   * Profiles of other types are left unchanged.
   */
  private fun setRunProfileJustMyCodeOption(value: Boolean) {
    when (val config = executionEnvironment.runProfile) {
      is AbstractPythonRunConfiguration<*> -> config.debugJustMyCode = value
      is PythonDapAttachConfiguration -> config.justMyCode = value
    }
  }

  /**
   * True only when no change is pending and the session is Running or Paused. After an EXTERNAL
   * toggle the config differs from sessionJustMyCode, so this stays false and a second toggle is
   * refused until the session is restarted.
   */
  override val canApplyJustMyCodeChange: Boolean
    get() =
      runConfigJustMyCode() == sessionJustMyCode
      && (sessionState.value == DapXDebugSessionState.Running || sessionState.value == DapXDebugSessionState.Paused)

  /**
   * True while the run profile holds a value the live session does not use. This holds after the
   * EXTERNAL branch of applyJustMyCodeChange, and also briefly in the BUNDLED branch before the
   * submitted command finishes.
   */
  private val justMyCodeChangeApplied: Boolean
    get() = runConfigJustMyCode() != sessionJustMyCode

  /**
   * EXTERNAL until a telemetry event in formatAndPrintOutput reports a bundled debugpy.
   */
  private val requiresRestartOnJustMyCodeChange: Boolean
    get() = debugpyEdition.value == DebugpyEdition.EXTERNAL

  override fun isStepIntoAllCodeAvailable(): Boolean {
    // Step Into All Code is available only when the session runs with justMyCode disabled.
    return !sessionJustMyCode
  }

  override val stepIntoMyCodeUnavailableReason: String?
    get() = when {
      sessionJustMyCode -> null
      justMyCodeChangeApplied ->
        PythonDapBundle.message("debugger.dap.step.into.my.code.unavailable.all.code.changed")
      requiresRestartOnJustMyCodeChange ->
        PythonDapBundle.message("debugger.dap.step.into.my.code.unavailable.all.code.attach")
      else -> PythonDapBundle.message("debugger.dap.step.into.my.code.unavailable.all.code")
    }

  /**
   * Matches applyJustMyCodeChange: with EXTERNAL debugpy only non-attach profiles are restarted,
   * while attach profiles just get a notice.
   */
  override val willRestartOnJustMyCodeChange: Boolean
    get() = requiresRestartOnJustMyCodeChange &&
            executionEnvironment.runProfile !is PythonDapAttachConfiguration

  /**
   * Performs a plain step into; its scope follows the session's justMyCode setting.
   */
  override fun performStepIntoMyCode() {
    // The context is read before sessionResumed, so startStepInto receives the context of the
    // pause being stepped from.
    val suspendContext = session.suspendContext
    session.sessionResumed()
    super.startStepInto(suspendContext)
  }

  /**
   * Both actions issue the same plain step; whether library code is entered depends only on the
   * justMyCode setting the adapter currently uses.
   */
  override fun performStepIntoAllCode() {
    performStepIntoMyCode()
  }

  override fun applyJustMyCodeChange(enableJustMyCode: Boolean) {
    if (debugpyEdition.value == DebugpyEdition.BUNDLED) {
      // The three steps run in order inside the submitted command. The run profile and
      // sessionJustMyCode change only after setDebuggerProperty returns, so a throwing call leaves
      // both unchanged.
      dapDebugSession.commandProcessor.submitCommand {
        setDebuggerProperty(SetDebuggerPropertyParams(justMyCode = enableJustMyCode))
        setRunProfileJustMyCodeOption(enableJustMyCode)
        sessionJustMyCode = enableJustMyCode
      }
    }
    else {
      // The config is updated before restarting so that the restarted session reads the new value
      // into sessionJustMyCode.
      setRunProfileJustMyCodeOption(enableJustMyCode)
      when (val runProfile = executionEnvironment.runProfile) {
        is AbstractPythonRunConfiguration<*> -> {
          // Re-runs the same execution environment; this process is not updated in place.
          ExecutionManager.getInstance(session.project).restartRunProfile(executionEnvironment)
        }
        is PythonDapAttachConfiguration -> {
          // An attached process is not restarted here, so the user is told the new scope through
          // the console and, when the notification group exists, a balloon.
          val scope = if (enableJustMyCode) {
            PythonDapBundle.message("debugger.dap.attach.justMyCode.scope.my.code")
          }
          else {
            PythonDapBundle.message("debugger.dap.attach.justMyCode.scope.all.code")
          }
          processHandler.notifyTextAvailable(
            PythonDapBundle.message("debugger.dap.attach.justMyCode.changed", scope) + "\n",
            ProcessOutputType.SYSTEM
          )
          notificationGroup?.createNotification(
            PythonDapBundle.message("debugger.dap.attach.justMyCode.changed", scope),
            NotificationType.INFORMATION
          )?.notify(session.project)
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  // Frame accessor
  // -------------------------------------------------------------------------

  private val dapFrameAccessor = PythonDapFrameAccessor(dapDebugSession, session, this)

  /**
   * This method and the frame-accessor overrides after it forward their arguments unchanged to
   * dapFrameAccessor and return its result.
   */
  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    return dapFrameAccessor.evaluate(expression, execute, doTrunc)
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    return dapFrameAccessor.loadFrame(frame)
  }

  override fun loadVariable(variable: PyDebugValue): XValueChildrenList? {
    return dapFrameAccessor.loadVariable(variable)
  }

  override fun loadSpecialVariables(groupType: ProcessDebugger.GROUP_TYPE): XValueChildrenList {
    return dapFrameAccessor.loadSpecialVariables(groupType)
  }

  override fun changeVariable(variable: PyDebugValue, expression: String) {
    dapFrameAccessor.changeVariable(variable, expression)
  }

  override fun getReferrersLoader(): PyReferrersLoader? {
    return dapFrameAccessor.referrersLoader
  }

  override fun getArrayItems(
    variable: PyDebugValue,
    rowOffset: Int,
    colOffset: Int,
    rows: Int,
    cols: Int,
    format: String
  ): ArrayChunk {
    return dapFrameAccessor.getArrayItems(variable, rowOffset, colOffset, rows, cols, format)
  }

  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? {
    return dapFrameAccessor.getSourcePositionForName(name, parentType)
  }

  override fun getSourcePositionForType(type: String): XSourcePosition? {
    return dapFrameAccessor.getSourcePositionForType(type)
  }

  override fun showNumericContainer(value: PyDebugValue) {
    dapFrameAccessor.showNumericContainer(value)
  }

  override fun execTableCommand(
    command: String,
    commandType: TableCommandType,
    tableCommandParameters: TableCommandParameters?
  ): String {
    return dapFrameAccessor.execTableCommand(command, commandType, tableCommandParameters)
  }

  override fun execTableImageCommand(
    command: String,
    commandType: TableCommandType,
    tableCommandParameters: TableCommandParameters?
  ): String {
    return dapFrameAccessor.execTableImageCommand(command, commandType, tableCommandParameters)
  }

  // -------------------------------------------------------------------------
  // DapXDebugProcess overrides
  // -------------------------------------------------------------------------

  private val presentationFactory: DefaultDapXDebuggerPresentationFactory = PythonDapPresentationFactory(
    session.project, this, debugpyEdition,
    evaluatorProvider = { evaluator },
  )

  override fun getPresentationFactory(): DefaultDapXDebuggerPresentationFactory = presentationFactory

  /**
   * Combines the base handlers, one exception-breakpoint handler and the lazily built
   * source-breakpoint handlers.
   */
  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> =
    super.getBreakpointHandlers() +
    PythonDapExceptionBreakpointHandler(dapDebugSession, PyExceptionBreakpointType::class.java) +
    pythonDapSourceBreakpointHandlers

  /**
   * Returns at once; the real resume runs in xDebugProcessScope only after every source handler
   * has finished its pending removals. This keeps breakpoints that were just removed from stopping
   * the program once it runs again.
   */
  override fun resume(context: XSuspendContext?) {
    xDebugProcessScope.launch {
      for (handler in pythonDapSourceBreakpointHandlers) {
        handler.awaitPendingRemovals()
      }
      super.resume(context)
    }
  }

  /**
   * Starts the usage-statistics activity for the session; stopAsync finishes it.
   */
  override fun sessionInitialized() {
    super.sessionInitialized()
    debugSessionActivity = PythonDapUsageCollector.startDebugSession(
      session.project,
      startRequestType,
      startRequestArguments,
      executionEnvironment.runProfile
    )

    if (debuggerStartActivity != null) {
      xDebugProcessScope.launch {
        // Suspends until the first Running or Paused state. The start activity is finished only if
        // that state is Running, so a session that first appears as Paused never finishes it here.
        sessionState.first { it == DapXDebugSessionState.Running || it == DapXDebugSessionState.Paused }
        if (sessionState.value == DapXDebugSessionState.Running) {
          debuggerStartActivity.finished()
        }
      }
    }
  }

  /**
   * Stays null if the process is stopped before sessionInitialized runs, in which case stopAsync
   * has nothing to finish.
   */
  internal var debugSessionActivity: StructuredIdeActivity? = null

  override fun stopAsync(): Promise<Any?> {
    debugSessionActivity?.finished()
    return super.stopAsync()
  }

  /**
   * Routes adapter output by category: "important" and "console" go out as SYSTEM text, "stderr"
   * as STDERR, and any other category, null included, as STDOUT. "telemetry" events are never
   * printed and only checked for the debugpy edition.
   */
  override fun formatAndPrintOutput(outEvent: OutputEventArguments) {
    if (outEvent.category == "important") {
      processHandler.notifyTextAvailable(outEvent.output, ProcessOutputType.SYSTEM)
      return
    }

    if (outEvent.category == "telemetry") {
      // Only debugpy's own telemetry can switch the edition. Once set to BUNDLED, this method
      // never sets it back to EXTERNAL.
      if (isDebugpy(outEvent)) {
        if (isBundledDebugpy(outEvent)) {
          debugpyEdition.value = DebugpyEdition.BUNDLED
        }
      }
      return
    }

    val type = when (outEvent.category) {
      "console" -> ProcessOutputType.SYSTEM
      "stderr" -> ProcessOutputType.STDERR
      else -> ProcessOutputType.STDOUT
    }

    processHandler.notifyTextAvailable(outEvent.output, type)
  }

  private fun isDebugpy(outEvent: OutputEventArguments): Boolean {
    return outEvent.output as String == DEBUGPY_PACKAGE_NAME
  }

  private fun isBundledDebugpy(outEvent: OutputEventArguments): Boolean {
    // Returns false when the event has no map in data or its packageVersion is not a string.
    val data = (outEvent.data as? Map<*, *>) ?: return false
    val version = data["packageVersion"] as? String ?: return false
    return version.contains(BUNDLED_DEBUGPY_VERSION)
  }

  /**
   * The explicitly passed handler wins, then the execution result's handler, then a fresh
   * SimpleProcessHandler.
   */
  override fun doGetProcessHandler(): ProcessHandler {
    return debugProcessHandler ?: executionResult?.processHandler ?: SimpleProcessHandler()
  }

  /**
   * Uses the console from the execution result when there is one. The handler is start-notified at
   * most once here so output sent to it is shown.
   */
  override fun createConsole(): ExecutionConsole {
    val console = executionResult?.executionConsole ?: super.createConsole()
    if (!processHandler.isStartNotified) {
      processHandler.startNotify()
    }
    return console
  }

  // Console API
  override fun getCompletions(prefix: String?): List<PydevCompletionVariant> {
    return dapConsole.getCompletions(prefix)
  }

  override fun getDescription(prefix: String?): String {
    return dapConsole.getDescription(prefix)
  }

  override fun consoleExec(command: String?, callback: PyDebugCallback<String>) {
    dapConsole.consoleExec(command, callback)
  }

  /**
   * Interrupting the debug console stops the whole debug process.
   */
  override fun interruptDebugConsole() {
    stopAsync()
  }

  override fun getDebugConsoleInputStream(): OutputStream? {
    return stdinStream
  }

  /**
   * Built once on first use, one handler per registered factory extension. Because lazy caches the
   * list, getBreakpointHandlers and resume work on the same instances.
   */
  private val pythonDapSourceBreakpointHandlers: List<PythonDapSourceBreakpointHandler> by lazy {
    PyDapBreakpointHandlerFactory.EP_NAME.extensionList.map {
      PythonDapSourceBreakpointHandler(it.breakpointTypeClass, dapDebugSession, session)
    }
  }

  private val stepIntoAction: PyDapStepIntoAction by lazy { PyDapStepIntoAction(this) }

  override fun getProject(): Project {
    return session.project
  }

  override fun registerAdditionalActions(
    leftToolbar: DefaultActionGroup,
    topToolbar: DefaultActionGroup,
    settings: DefaultActionGroup
  ) {
    // Adds simplified-view and return-value actions to settings and removes the platform's Step
    // Into action from the top toolbar.
    super.registerAdditionalActions(leftToolbar, topToolbar, settings)

    settings.add(PyVariableViewSettings.SimplifiedView(this))
    settings.add(WatchReturnValuesAction(this, null))

    // Drop the default inherited Step Into action
    topToolbar.remove(ActionManager.getInstance().getAction(XDebuggerActions.STEP_INTO))

    if (shouldShowStepIntoAllCodeAction) {
      // Placed just before the action registered as "StepIntoMyCode" so the two step variants sit
      // together.
      topToolbar.addAction(stepIntoAction, Constraints(Anchor.BEFORE, "StepIntoMyCode"))
    }
  }

  /**
   * Subclasses override this to keep the All Code step action off the toolbar.
   */
  protected open val shouldShowStepIntoAllCodeAction: Boolean
    get() = true

  override fun isSimplifiedView(): Boolean = PyDebuggerSettings.getInstance().isSimplifiedView()

  /**
   * Looked up on every access; null when no group with this id is registered, and then no balloon
   * is shown.
   */
  private val notificationGroup: NotificationGroup?
    get() = NotificationGroupManager.getInstance().getNotificationGroup("Python Debugger")

  /**
   * Suspends until the process scope's Job completes; returns at once if the scope has no Job.
   */
  @TestOnly
  suspend fun awaitProcessScopeCompletion() {
    xDebugProcessScope.coroutineContext[Job]?.join()
  }
}
