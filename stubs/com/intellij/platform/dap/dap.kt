// Stand-in for the IDE platform's Debug Adapter Protocol client: only what this project calls.
// Sessions talk to the real adapter through lsp4j; commands run one at a time, in order, once the
// adapter has said "initialized".
package com.intellij.platform.dap

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher

open class DapAdapterId(val id: String) {
  override fun toString(): String = id
}

enum class DapStartRequest { Launch, Attach }

class DapLaunchArguments(val adapterId: Any, val request: DapStartRequest, val arguments: Map<String, Any?>)

typealias LaunchRequestArguments = DapLaunchArguments

interface DapLaunchArgumentsProvider {
  fun isApplicable(executorId: String, profile: RunProfile): Boolean
  fun getLaunchArguments(project: Project, profile: RunProfile): DapLaunchArguments

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DapLaunchArgumentsProvider> = ExtensionPointName("com.intellij.dap.launchArgumentsProvider")
  }
}

/** The client side of the protocol: the adapter's events go to the consumer. */
open class DapClient(private val eventConsumer: DapEventConsumer) : IDebugProtocolClient {
  override fun output(args: OutputEventArguments) = eventConsumer.output(args)
  override fun initialized() = eventConsumer.initialized()
  override fun stopped(args: StoppedEventArguments) = eventConsumer.stopped(args)
  override fun terminated(args: TerminatedEventArguments?) = eventConsumer.terminated(args)
}

/** What a command runs with: the adapter's proxy. */
interface CommandScope {
  val server: IDebugProtocolServer
}

class DapCommandScope(val dapSession: DapDebugSession) : CommandScope {
  override val server: IDebugProtocolServer get() = dapSession.server
}

class DapCommandProcessor(private val session: DapDebugSession, private val scope: CoroutineScope) {
  private val commands = Channel<suspend () -> Unit>(Channel.UNLIMITED)

  init {
    scope.coroutineContext.job.invokeOnCompletion { commands.close() }
  }

  /** Runs the queued commands, and the later ones, from now on. */
  fun start() {
    scope.launch { for (command in commands) command() }
  }

  fun <T> submitCommandAsync(block: suspend DapCommandScope.() -> T): Deferred<T> {
    val result = CompletableDeferred<T>(scope.coroutineContext.job)
    val command: suspend () -> Unit = {
      try {
        result.complete(DapCommandScope(session).block())
      }
      catch (e: Throwable) {
        result.completeExceptionally(e)
      }
    }
    check(commands.trySend(command).isSuccess) { "Command processor stopped" }
    return result
  }

  fun submitCommand(block: suspend DapCommandScope.(DapCommandScope) -> Unit) {
    submitCommandAsync { block(this) }
  }
}

suspend fun <T> DapCommandProcessor.submitCommandAndJoin(block: suspend DapCommandScope.() -> T): T = submitCommandAsync(block).await()

abstract class DapBreakpointsDescription(
  val lineBreakpointType: Class<out XLineBreakpointType<*>>,
  val exceptionBreakpointType: Class<out XBreakpointType<*, *>>,
)

class TextPosition(val line: Int, val column: Int)

class SourcePosition(val file: VirtualFile, val position: TextPosition)

class DapSourceBreakpoint(val position: SourcePosition, val condition: String?, val xBreakpoint: XLineBreakpoint<*>) {
  companion object {
    fun create(session: XDebugSession, position: SourcePosition, condition: String?, breakpoint: XLineBreakpoint<*>): DapSourceBreakpoint =
      DapSourceBreakpoint(position, condition, breakpoint)
  }
}

/** Sends a file's source breakpoints to the adapter whenever one of them is added or removed. */
class DapBreakpointManager(private val session: DapDebugSession) {
  val sourceBreakpoints: MutableList<DapSourceBreakpoint> = CopyOnWriteArrayList()

  suspend fun addSourceBreakpoint(breakpoint: DapSourceBreakpoint) {
    sourceBreakpoints.add(breakpoint)
    send(breakpoint.position.file)
  }

  suspend fun removeSourceBreakpoint(breakpoint: DapSourceBreakpoint) {
    sourceBreakpoints.remove(breakpoint)
    send(breakpoint.position.file)
  }

  private suspend fun send(file: VirtualFile) {
    val arguments = SetBreakpointsArguments().also {
      it.source = Source().also { source -> source.path = file.path }
      it.breakpoints = sourceBreakpoints.filter { b -> b.position.file == file }.map { b ->
        SourceBreakpoint().also { s -> s.line = b.position.position.line; s.condition = b.condition }
      }.toTypedArray()
    }
    // The adapter's answer is awaited but not read. The Debug Adapter Protocol returns a verified
    // flag, and possibly an adjusted line, for each breakpoint, but in this stub none of that
    // reaches the IDE's breakpoints.
    session.server.setBreakpoints(arguments).await()
  }
}

enum class VariableFilter { Named, Indexed }

/** The presentation kind of a variable. */
sealed class ValueKind {
  data object Property : ValueKind()
  data object Method : ValueKind()
  data object Class : ValueKind()
  data object Interface : ValueKind()
  data object Event : ValueKind()
  data class Other(val kind: String) : ValueKind()
}

interface DapVariable {
  val name: String
  val value: String
  val type: String
  val evaluateName: String?
  val attributes: List<String>?
}

/** A variable whose value the adapter computes when asked. */
interface DapLazyVariable : DapVariable {
  suspend fun CommandScope.resolve(): DapVariable? = null
}

/** Loaded children, and how many are left to load. */
class VariableBatch(val variables: List<DapVariable>, val remaining: Int = 0)

interface DapStructuredVariable : DapVariable {
  val namedVariables: Int get() = 0
  val indexedVariables: Int get() = 0

  /** The children, in batches of [batchSize] (all at once when it is not positive). */
  fun CommandScope.loadVariables(filter: VariableFilter?, batchSize: Int): Flow<VariableBatch>

  /** All the children at once. */
  fun loadVariables(scope: DapCommandScope, filter: VariableFilter?, start: Int): Flow<VariableBatch> = with(scope) { loadVariables(filter, 0) }
}

sealed class DapEvaluationResult {
  class Success(val variable: DapVariable) : DapEvaluationResult()
  class Error(val errorMessage: String) : DapEvaluationResult()
}

data class DapThread(val id: Int, val name: String)

/** [file] is the frame's source as the descriptor's resolver finds it; [line] is one-based. */
class DapStackFrame(val id: Int, val name: String, val thread: DapThread, val file: VirtualFile?, val line: Int)

open class DefaultDapVirtualFileResolver {
  open fun resolve(path: String): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(Path.of(path))
}

abstract class DebugAdapterDescriptor<T : Any> {
  abstract val id: T
  abstract val debugAdapterServerClass: Class<out IDebugProtocolServer>
  abstract val breakpointsDescription: DapBreakpointsDescription

  open fun createVirtualFileResolver(): DefaultDapVirtualFileResolver = DefaultDapVirtualFileResolver()
  open fun beforeSessionStart(project: Project) {}
  open fun configureProfileState(environment: ExecutionEnvironment, state: RunProfileState) {}
  abstract suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle

  abstract fun createXDebugProcess(
    session: XDebugSession, dapDebugSession: DapDebugSession, xDebugProcessScope: CoroutineScope, globalScope: CoroutineScope,
    debugAdapterDescriptor: DebugAdapterDescriptor<*>, executionEnvironment: ExecutionEnvironment, executionResult: ExecutionResult?,
    startRequestType: DapStartRequest, startRequestArguments: Map<String, Any?>,
  ): DapXDebugProcess

  open fun createInitializeParams(): InitializeRequestArguments = InitializeRequestArguments().also {
    it.clientID = "ide-stand-in"
    it.adapterID = id.toString()
    it.linesStartAt1 = true
    it.columnsStartAt1 = true
    it.pathFormat = "path"
    it.supportsVariableType = true
  }

  open fun createClient(
    eventConsumer: DapEventConsumer, environment: ExecutionEnvironment, executionResult: ExecutionResult?,
    commandProcessor: DapCommandProcessor, sessionScope: CoroutineScope,
  ): DapClient = DapClient(eventConsumer)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DebugAdapterDescriptor<*>> = ExtensionPointName("com.intellij.dap.debugAdapterDescriptor")
  }
}

/**
 * Starts a session: the descriptor launches (or attaches to) the adapter, the client connects to
 * it, the debug process is created, and the adapter is initialized.
 */
class DapProcessStarter(
  private val environment: ExecutionEnvironment,
  private val executor: Executor,
  private val state: RunProfileState,
  private val adapterId: Any,
  private val request: DapStartRequest,
  private val arguments: Map<String, Any?>,
) : XDebugProcessStarter() {
  override fun start(session: XDebugSession): XDebugProcess {
    val descriptor = DebugAdapterDescriptor.EP_NAME.extensionList.first { it.id == adapterId }
    descriptor.beforeSessionStart(environment.project)
    descriptor.configureProfileState(environment, state)
    val executionResult = state.execute(executor, environment.runner)
    val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val handle = runBlocking { descriptor.launchDebugAdapter(environment, executionResult, UUID.randomUUID().toString()) }
    sessionScope.coroutineContext.job.invokeOnCompletion { handle.close() }
    val dapSession = DapDebugSession(sessionScope)
    dapSession.virtualFileResolver = descriptor.createVirtualFileResolver()
    val events = object : DapEventConsumer {
      lateinit var target: DapEventConsumer
      override fun output(args: OutputEventArguments) = target.output(args)
      override fun initialized() = target.initialized()
      override fun stopped(args: StoppedEventArguments) = target.stopped(args)
      override fun terminated() = target.terminated()
    }
    val client = descriptor.createClient(events, environment, executionResult, dapSession.commandProcessor, sessionScope)
    @Suppress("UNCHECKED_CAST")
    val launcher = DebugLauncher.createLauncher(client, descriptor.debugAdapterServerClass as Class<IDebugProtocolServer>, handle.inputStream, handle.outputStream)
    dapSession.server = launcher.remoteProxy
    val processScope = CoroutineScope(SupervisorJob(sessionScope.coroutineContext.job) + Dispatchers.Default)
    val process = descriptor.createXDebugProcess(session, dapSession, processScope, sessionScope, descriptor, environment, executionResult, request, arguments)
    events.target = process
    launcher.startListening()
    dapSession.server.initialize(descriptor.createInitializeParams()).get(30, TimeUnit.SECONDS)
    return process
  }
}
