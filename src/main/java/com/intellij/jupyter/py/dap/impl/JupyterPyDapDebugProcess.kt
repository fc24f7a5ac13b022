/*
 * Runs the notebook cell that the run state points at under a Python DAP debug session, reusing
 * the Python DAP debug process with Jupyter-specific breakpoint handlers, console and
 * presentation. Once the base class reports the session initialized, a coroutine waits for the
 * session to leave its starting states and takes a per-notebook mutex. It then records the cell
 * text, dumps breakpoints, marks the process inited and sends breakpoints. Next it submits the
 * cell to the notebook executor, and finally stops the debug session and releases the mutex. Every
 * stop request goes through requestStop, which acts once, cancels that coroutine and completes one
 * shared promise.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.ExecutionManager
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.jupyter.py.dap.JupyterPyDapBundle
import com.intellij.jupyter.py.dap.impl.adapter.JupyterPyDapAdapterHandle
import com.intellij.jupyter.py.dap.impl.breakpoints.JupyterPyDapBreakpointHandler
import com.intellij.jupyter.py.dap.impl.breakpoints.JupyterPyDapExceptionBreakpointHandler
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapExecutedCellStore
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapVirtualFileResolver
import com.intellij.jupyter.py.debugger.JupyterExceptionBreakpointType
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.openapi.application.readAction
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.xdebugger.DapXDebugSessionState
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.python.dap.PythonDapBundle
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.jetbrains.python.console.PyDebugConsoleBuilder
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.debugger.PyLineBreakpointType
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * The default argument builds the process handler from the same scope and DAP session, and passes
 * it to the base class as debugProcessHandler, so both classes use one handler instance.
 */
internal class JupyterPyDapDebugProcess(
  val debugSession: XDebugSession,
  dapDebugSession: DapDebugSession,
  val xDebugProcessScope: CoroutineScope,
  globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  startRequestType: DapStartRequest,
  startRequestArguments: Map<String, Any?>,
  val jupyterState: JupyterPyDapDebugRunState,
  jupyterProcessHandler: JupyterPyDapProcessHandler = JupyterPyDapProcessHandler(xDebugProcessScope, dapDebugSession),
) : PythonDapDebugProcess(
  debugSession,
  dapDebugSession,
  xDebugProcessScope,
  globalScope,
  debugAdapterDescriptor,
  executionEnvironment,
  executionResult,
  startRequestType,
  startRequestArguments,
  debugProcessHandler = jupyterProcessHandler) {
  /**
   * Stops raised by the process handler route into requestStop, so they share the same once-only
   * stop path as stopAsync.
   */
  private val jupyterProcessHandler: JupyterPyDapProcessHandler = jupyterProcessHandler.also {
    it.setStopSession {
      requestStop()
    }
  }
  /**
   * Set by sessionInitialized; requestStop cancels and joins it before stopping the DAP session,
   * so the cell run's finally block has run by then.
   */
  private var sessionInitJob: Job? = null

  private val jupyterExecutionEnvironment: ExecutionEnvironment = executionEnvironment
  /**
   * A missing or non-Boolean "justMyCode" argument yields false, which makes step-into-all-code
   * the available mode.
   */
  private val isJupyterJustMyCode: Boolean = startRequestArguments["justMyCode"] as? Boolean ?: false
  /**
   * One promise is returned by every requestStop call; the stop coroutine completes it with Unit
   * or with the error it caught.
   */
  private val stopPromise = AsyncPromise<Any?>()
  /**
   * Only the caller that flips this from false to true launches the stop coroutine; later calls
   * just return stopPromise.
   */
  private val stopRequested = AtomicBoolean(false)
  /**
   * Stays false until the cell text is registered and breakpoints are dumped;
   * checkCanInitBreakpoints returns this value.
   */
  val isInited = AtomicBoolean(false)
  /**
   * While the session state is in this set, the init coroutine keeps waiting.
   */
  private val notInitedSessionState = setOf(DapXDebugSessionState.NotStarted, DapXDebugSessionState.Connecting)
  /**
   * The cast throws at construction if the session's resolver is of another type.
   */
  private val fileResolver: JupyterPyDapVirtualFileResolver = dapDebugSession.virtualFileResolver as JupyterPyDapVirtualFileResolver
  /**
   * Line breakpoints of the Jupyter type and of the Python type each get their own handler, and
   * both share one file resolver.
   */
  private val jupyterBreakpointHandler: JupyterPyDapBreakpointHandler by lazy {
    JupyterPyDapBreakpointHandler(JupyterLineBreakpointType::class.java, this, fileResolver)
  }
  private val pythonBreakpointHandler: JupyterPyDapBreakpointHandler by lazy {
    JupyterPyDapBreakpointHandler(PyLineBreakpointType::class.java, this, fileResolver)
  }
  private val exceptionBreakpointHandler: JupyterPyDapExceptionBreakpointHandler by lazy {
    JupyterPyDapExceptionBreakpointHandler(JupyterExceptionBreakpointType::class.java, dapDebugSession)
  }
  /**
   * Building this factory reads jupyterBreakpointHandler, so that lazy handler is created during
   * construction; the evaluator is passed as a lambda and is read on each call.
   */
  private val jupyterPresentationFactory: DefaultDapXDebuggerPresentationFactory = JupyterPyDapPresentationFactory(
    project = debugSession.project,
    debugpyEdition = debugpyEdition,
    frameAccessor = this@JupyterPyDapDebugProcess,
    evaluatorProvider = { this@JupyterPyDapDebugProcess.evaluator },
    notebookFile = jupyterState.notebookVirtualFile.file,
    breakpointHandler = jupyterBreakpointHandler,
    currentlyExecutingCell = jupyterState.cellPointer,
  )

  override fun getPresentationFactory(): DefaultDapXDebuggerPresentationFactory = jupyterPresentationFactory

  override val shouldShowStepIntoAllCodeAction: Boolean
    get() {
      // Step into all code is not offered for remote notebooks
      return !isRemoteNotebook(jupyterState)
    }

  /**
   * This and isStepIntoAllCodeAvailable are complements, so exactly one step mode is offered, e.g.
   * justMyCode=true offers only step into my code.
   */
  override fun isStepIntoMyCodeAvailable(): Boolean {
    return this.isJupyterJustMyCode
  }

  override val stepIntoMyCodeUnavailableReason: @NlsContexts.DetailedDescription String?
    get() = when {
      !isJupyterJustMyCode -> {
        PythonDapBundle.message("debugger.dap.step.into.my.code.unavailable.all.code")
      }
      else -> null
    }

  override fun isStepIntoAllCodeAvailable(): Boolean {
    return !isJupyterJustMyCode
  }

  override val stepIntoAllCodeUnavailableReason: @NlsContexts.DetailedDescription String?
    get() = when {
      isJupyterJustMyCode -> {
        PythonDapBundle.message("debugger.dap.step.into.all.code.unavailable.my.code")
      }
      else -> null
    }

  /**
   * The setting is saved and the run profile restarted; this instance keeps its own
   * isJupyterJustMyCode value.
   */
  override fun applyJustMyCodeChange(enableJustMyCode: Boolean) {
    JupyterSettings.getInstance().setDebuggerStepIntoMyCodeOnly(enableJustMyCode)
    val project = session.getProject()
    ExecutionManager.getInstance(project).restartRunProfile(jupyterExecutionEnvironment)
  }

  /**
   * Breakpoints of the two line types and of the exception type are handled here.
   */
  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> {
    return arrayOf(jupyterBreakpointHandler, pythonBreakpointHandler, exceptionBreakpointHandler)
  }

  /**
   * Notification starts before the console is built; only a PythonDebugLanguageConsoleView is
   * attached and set up, any other console is returned as built.
   */
  override fun createConsole(): ExecutionConsole {
    this.processHandler.startNotify()
    val consoleView = PyDebugConsoleBuilder(this.project, null).getConsole()
    if (consoleView is PythonDebugLanguageConsoleView) {
      consoleView.attachToProcess(this.processHandler)
      consoleView.initialized()
      PyDebugRunner.initDebugConsole(this.project, this, consoleView, this.processHandler, this.debugSession)
    }

    return consoleView
  }

  override fun checkCanInitBreakpoints(): Boolean {
    // disable ability to initialize breakpoints while jupyter kernel is connecting
    return this.isInited.get()
  }

  override fun stopAsync(): Promise<Any?> {
    return requestStop()
  }

  /**
   * The base initialization runs first, then the cell run is launched in the debug process scope
   * so cancelling that scope or the job ends it.
   */
  override fun sessionInitialized() {
    super.sessionInitialized()
    sessionInitJob = xDebugProcessScope.launch(CoroutineName("Jupyter-CellExecutor")) {
      // Wait until session is actually initialized or stopped
      val state = sessionState.first { state ->
        state !in notInitedSessionState
      }
      // If the session stopped before it finished connecting, nothing runs and the mutex is never
      // taken.
      if (state == DapXDebugSessionState.Stopped) {
        return@launch
      }
      val notebookVf = jupyterState.notebookVirtualFile
      // One mutex per notebook file means a second debug session of the same notebook waits here
      // until the first one unlocks in finally.
      val dapDebugSessionMutex = JupyterPyDapAdapterHandle.getDebugSessionMutex(notebookVf)
      dapDebugSessionMutex.lock()
      try {
        val project = debugSession.getProject()
        this@JupyterPyDapDebugProcess.processHandler.notifyTextAvailable(
          JupyterPyDapBundle.message("jupyter.dap.console.connected") + "\n",
          ProcessOutputTypes.SYSTEM
        )

        /* Prepare cell execution */
        // take the current cell text
        val cellText = readAction {
          // The !! throws if the cell pointer is empty; the Throwable handler below reports that
          // as a failed cell run.
          val interval = jupyterState.cellPointer.get()!!
          interval.getContentText(notebookVf.file)
        }
        val executedCellStore = JupyterPyDapExecutedCellStore.getForFile(notebookVf)
        executedCellStore.registry(jupyterState.cellPointer, cellText)
        jupyterBreakpointHandler.dumpAll()

        // This is set before initBreakpoints so that checkCanInitBreakpoints returns true during
        // that call.
        this@JupyterPyDapDebugProcess.isInited.set(true)
        debugSession.initBreakpoints()
        // Submit an empty command and wait for it, so the breakpoint commands queued before it are processed
        dapDebugSession.commandProcessor.submitCommandAsync {}.await()

        /* Execute cell */
        val notebookExecutor: JupyterExecutionManager = JupyterExecutionManager.getInstanceOrCreate(project, notebookVf)
        // Output from the cell run is forwarded to the debug console through the process handler.
        val debugConsoleOutputCallback = JupyterDebugConsoleOutputCallback(this@JupyterPyDapDebugProcess.processHandler)
        notebookExecutor.submitTask(JupyterDapDebugCellTask(
          project = project,
          virtualFile = notebookVf,
          cellRangePointer = jupyterState.cellPointer,
          outputCallbacks = listOf(debugConsoleOutputCallback)
        ))
          .await()
      }
      catch (e: CancellationException) {
        // Cancellation from requestStop is rethrown, not reported as a cell error; the finally
        // block still stops the session and unlocks.
        throw e
      }
      catch (th: Throwable) {
        // When the throwable has no message, its presentable text is shown instead.
        val message = th.message ?: th.toPresentableText()
        debugSession.reportError(JupyterPyDapBundle.message("notification.content.failed.to.execute.cell", message))
      }
      finally {
        // Notify all console listeners that process has finished
        this@JupyterPyDapDebugProcess.processHandler.notifyTextAvailable(
          JupyterBundle.message("debugger.disconnected") + "\n",
          ProcessOutputTypes.SYSTEM
        )
        // This runs on success, on error and on cancellation, so the debug session ends once the
        // cell run is over, and the next session of the notebook may run its cell.
        debugSession.stop()
        // Unlocking after stop lets the next waiting session start only once this one has been
        // told to stop.
        dapDebugSessionMutex.unlock()
      }
    }
  }

  override fun initBreakpointsCustomWay(): Boolean {
    return true
  }

  private fun requestStop(): Promise<Any?> {
    // compareAndSet makes concurrent stop calls launch at most one stop coroutine.
    if (stopRequested.compareAndSet(false, true)) {
      this@JupyterPyDapDebugProcess.xDebugProcessScope.launch(CoroutineName("Jupyter-Stop")) {
        try {
          // Cancelling and joining first lets the init job's finally release the notebook mutex
          // before the DAP session is stopped.
          sessionInitJob?.cancelAndJoin()
          dapDebugSession.stop()
          // The promise completes only once the DAP session reports it has stopped, not when stop
          // is requested.
          dapDebugSession.sessionStopped.await()
          stopPromise.setResult(Unit)
        }
        catch (e: CancellationException) {
          // The promise is failed before rethrowing, so callers waiting on it are not left pending
          // when this coroutine is cancelled.
          stopPromise.setError(e)
          throw e
        }
        catch (e: Throwable) {
          stopPromise.setError(e)
        }
      }
    }
    return stopPromise
  }
}
