// Stand-in for the IDE platform's DAP debug process and its debugger tree: only what this project
// calls. The process starts the adapter's launch or attach, sends the configuration once the
// adapter is initialized, and turns the adapter's events into the session's.
package com.intellij.platform.dap.xdebugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.impl.model.DapVariableBase
import com.intellij.platform.dap.submitCommandAndJoin
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import javax.swing.Icon
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/** Connecting: the launch or attach request was sent and is not answered yet. */
enum class DapXDebugSessionState { NotStarted, Connecting, Running, Paused, Stopped }

/** Where the debuggee stopped: its active thread, whose top frame the process sets once it has it. */
abstract class DapXSuspendContext : XSuspendContext() {
  abstract val activeThread: DapThread?

  @Volatile
  internal var topFrame: XStackFrame? = null

  override fun getTopFrame(): XStackFrame? = topFrame
}

open class DefaultDapXSuspendContext(
  factory: DefaultDapXDebuggerPresentationFactory, commandProcessor: DapCommandProcessor, val threads: List<DapThread>, override val activeThread: DapThread?,
) : DapXSuspendContext()

abstract class DapXDebugProcess(
  session: XDebugSession,
  val dapDebugSession: DapDebugSession,
  private val processScope: CoroutineScope,
  sessionScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  environment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  private val requestType: DapStartRequest,
  private val requestArguments: Map<String, Any?>,
) : XDebugProcess(session), DapEventConsumer {
  protected val sessionState: MutableStateFlow<DapXDebugSessionState> = MutableStateFlow(DapXDebugSessionState.NotStarted)
  private val adapterInitialized = CompletableDeferred<Unit>()

  open fun getPresentationFactory(): DefaultDapXDebuggerPresentationFactory = DefaultDapXDebuggerPresentationFactory()

  /** The current frame's evaluator; none while the debuggee runs. */
  override fun getEvaluator(): XDebuggerEvaluator = session.currentStackFrame?.evaluator ?: object : XDebuggerEvaluator() {
    override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) = callback.errorOccurred("The debuggee is running")
  }

  override fun sessionInitialized() {
    sessionState.compareAndSet(DapXDebugSessionState.NotStarted, DapXDebugSessionState.Connecting)
    processScope.launch {
      val server = dapDebugSession.server
      val started = if (requestType == DapStartRequest.Launch) server.launch(requestArguments) else server.attach(requestArguments)
      launch {
        try {
          started.await()
          sessionState.compareAndSet(DapXDebugSessionState.Connecting, DapXDebugSessionState.Running)
        }
        catch (e: Exception) {
          processHandler.notifyTextAvailable("${e.message}\n", ProcessOutputType.STDERR)
          session.stop()
        }
      }
      adapterInitialized.await()
      dapDebugSession.commandProcessor.start()
      dapDebugSession.commandProcessor.submitCommandAndJoin { server.configurationDone(ConfigurationDoneArguments()).await() }
    }
  }

  open fun formatAndPrintOutput(outEvent: OutputEventArguments) = processHandler.notifyTextAvailable(outEvent.output, ProcessOutputType.STDOUT)

  override fun output(args: OutputEventArguments) = formatAndPrintOutput(args)

  override fun initialized() {
    adapterInitialized.complete(Unit)
  }

  override fun stopped(args: StoppedEventArguments) {
    sessionState.value = DapXDebugSessionState.Paused
    processScope.launch {
      val server = dapDebugSession.server
      val thread = DapThread(args.threadId ?: server.threads().await().threads.first().id, "")
      val frames = server.stackTrace(StackTraceArguments().also { it.threadId = thread.id }).await().stackFrames
      val factory = getPresentationFactory()
      val context = factory.createSuspendContext(dapDebugSession.commandProcessor, listOf(thread), thread)
      context.topFrame = frames.firstOrNull()?.let {
        val file = it.source?.path?.let(dapDebugSession.virtualFileResolver::resolve)
        factory.createStackFrame(dapDebugSession.commandProcessor, thread, DapStackFrame(it.id, it.name, thread, file, it.line))
      }
      session.positionReached(context)
    }
  }

  override fun terminated() {
    session.stop()
  }

  override fun resume(context: XSuspendContext?) {
    val thread = (context as? DapXSuspendContext)?.activeThread ?: return
    sessionState.value = DapXDebugSessionState.Running
    dapDebugSession.server.continue_(ContinueArguments().also { it.threadId = thread.id })
  }

  override fun startStepInto(context: XSuspendContext?) {
    val thread = (context as? DapXSuspendContext)?.activeThread ?: return
    sessionState.value = DapXDebugSessionState.Running
    dapDebugSession.server.stepIn(StepInArguments().also { it.threadId = thread.id })
  }

  override fun stopAsync(): Promise<Any?> {
    sessionState.value = DapXDebugSessionState.Stopped
    dapDebugSession.stop()
    // This stub resolves the promise at once. The disconnect finishes later, after up to 5
    // seconds, and only then completes sessionStopped and cancels the session scope.
    return Promises.resolvedPromise(null)
  }
}

open class DefaultDapXDebuggerPresentationFactory {
  open fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext =
    DefaultDapXSuspendContext(this, commandProcessor, threads, activeThread)

  open fun createValue(commandProcessor: DapCommandProcessor, variable: DapVariable, icon: Icon? = null): AbstractDapXValue =
    object : AbstractDapXValue(this, commandProcessor, variable, icon) {}

  open fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame =
    DefaultDapXStackFrame(this, commandProcessor, thread, frame)
}

abstract class AbstractDapXValue(
  private val factory: DefaultDapXDebuggerPresentationFactory,
  val commandProcessor: DapCommandProcessor,
  val variable: DapVariable,
  val icon: Icon?,
) : XNamedValue(variable.name) {
  open fun getFactory(): DefaultDapXDebuggerPresentationFactory = factory

  override fun getEvaluationExpression(): String? = variable.evaluateName

  protected fun getDefaultIcon(variable: DapVariable): Icon? = null

  protected open fun createValuePresentation(variable: DapVariable, isStructured: Boolean, isLazy: Boolean): XValuePresentation =
    XRegularValuePresentation(variable.value, variable.type.ifEmpty { null })

  override fun computePresentation(node: XValueNode, place: XValuePlace) {
    val structured = variable is DapStructuredVariable
    node.setPresentation(icon, createValuePresentation(variable, structured, variable is DapLazyVariable), structured)
  }

  override fun computeChildren(node: XCompositeNode) {
    val structured = variable as? DapStructuredVariable ?: return node.addChildren(XValueChildrenList.EMPTY, true)
    commandProcessor.submitCommand {
      addChildrenForNonIndexed(structured.loadVariables(this, null, 0).toList().flatMap { it.variables }, node)
    }
  }

  protected open fun addChildrenForNonIndexed(variables: List<DapVariable>, node: XCompositeNode) = node.addChildren(createChildren(variables), true)

  protected open fun createChildren(variables: List<DapVariable>): XValueChildrenList =
    XValueChildrenList().also { list -> variables.forEach { list.add(getFactory().createValue(commandProcessor, it)) } }
}

open class DefaultDapXStackFrame(
  private val factory: DefaultDapXDebuggerPresentationFactory,
  private val commandProcessor: DapCommandProcessor,
  val thread: DapThread,
  val frame: DapStackFrame,
) : XStackFrame() {
  override fun getSourcePosition(): XSourcePosition? = frame.file?.let { file ->
    object : XSourcePosition {
      override val file = file
      override val line = frame.line - 1
    }
  }

  /** The variables of the frame's first scope (its locals). */
  override fun computeChildren(node: XCompositeNode) {
    commandProcessor.submitCommand {
      val server = dapSession.server
      val scope = server.scopes(ScopesArguments().also { it.frameId = frame.id }).await().scopes.firstOrNull()
      val variables = scope?.let { server.variables(VariablesArguments().also { a -> a.variablesReference = it.variablesReference }).await().variables }
      addVariables(variables.orEmpty().map { DapVariableBase.create(it, null) }, node)
    }
  }

  protected open fun addVariables(variables: List<DapVariable>, node: XCompositeNode) =
    node.addChildren(XValueChildrenList().also { list -> variables.forEach { list.add(factory.createValue(commandProcessor, it)) } }, true)
}
