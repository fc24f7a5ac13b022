/*
 * Connects the platform's debug adapter protocol support to a run of one notebook cell. First,
 * configureProfileState stores the cell's run state. After that, the file resolver, the adapter
 * launch and the debug process all read it through state!!, so each of them throws if
 * configureProfileState has not run first. The adapter is launched by running a Python snippet in
 * the kernel that prints a host:port, and the client attaches to that address. Breakpoints use the
 * notebook's own line and exception breakpoint types.
 */
package com.intellij.jupyter.py.dap

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.py.dap.impl.JupyterPyDapDebugProcess
import com.intellij.jupyter.py.dap.impl.JupyterPyDapDebugRunState
import com.intellij.jupyter.py.dap.impl.JupyterPyDapEventConsumer
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapVirtualFileResolver
import com.intellij.jupyter.py.debugger.JupyterExceptionBreakpointType
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.platform.dap.DapAdapterId
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DapClient
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.python.community.helpersLocator.PythonHelpersLocator
import com.intellij.python.dap.PythonDapProtocolServer
import com.intellij.python.dap.createAttachDebugAdapter
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/** The debugpy of a notebook's kernel, as the id of its descriptor. */
internal object JupyterPyDapAdapter : DapAdapterId("jupyter-debugpy")

/**
 * The debug adapter of a notebook's kernel: debugpy from the helpers, listening inside the kernel
 * process on loopback (started once per process; its address is kept in the kernel's `sys`, out of
 * the notebook's globals), which the client attaches to.
 */
internal class JupyterPyDapDebugAdapterDescriptor : DebugAdapterDescriptor<JupyterPyDapAdapter>() {
  override val id: JupyterPyDapAdapter = JupyterPyDapAdapter

  /**
   * The adapter speaks the Python DAP protocol interface, so the client can issue debugpy's
   * requests.
   */
  override val debugAdapterServerClass: Class<out IDebugProtocolServer> = PythonDapProtocolServer::class.java

  override val breakpointsDescription: DapBreakpointsDescription =
    object : DapBreakpointsDescription(JupyterLineBreakpointType::class.java, JupyterExceptionBreakpointType::class.java) {}

  /** The cell run whose session is being started: the steps of one start come one after another. */
  private var state: JupyterPyDapDebugRunState? = null

  override fun configureProfileState(environment: ExecutionEnvironment, state: RunProfileState) {
    // The cast throws for any run state other than the notebook cell's run state.
    this.state = state as JupyterPyDapDebugRunState
  }

  override fun createVirtualFileResolver(): JupyterPyDapVirtualFileResolver = JupyterPyDapVirtualFileResolver(state!!.notebookVirtualFile)

  override suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle {
    // Uses the parent folder of the bundled debugpy package, so that prepending it to sys.path
    // makes import debugpy find that copy.
    val helpers = PythonHelpersLocator.findPathInHelpers("debugpy").parent.toAbsolutePath().toString()
    val listen = """
      import sys
      if not hasattr(sys, "jupyter_debugpy_address"):
          sys.path.insert(0, ${JSON.writeValueAsString(helpers)})
          import debugpy
          sys.jupyter_debugpy_address = debugpy.listen(("127.0.0.1", 0))
      print("%s:%d" % sys.jupyter_debugpy_address)
    """.trimIndent()
    // The snippet is itself JSON-quoted and run by exec with a fresh globals dict, so names such
    // as sys and debugpy never enter the notebook's namespace. HIGH priority runs it ahead of
    // normal work, and getOrThrow turns a kernel failure into an exception that ends the launch.
    val address = JupyterExecutionManager.getInstanceOrCreate(environment.project, state!!.notebookVirtualFile)
      .submitCodeAndWaitOutputText("exec(${JSON.writeValueAsString(listen)}, {})", JupyterTaskPriority.HIGH).getOrThrow()
    return createAttachDebugAdapter(environment.project, address.trim().lines().last())
  }

  /**
   * Passes the platform's arguments through unchanged and adds the stored run state, which the
   * debug process needs for the cell.
   */
  override fun createXDebugProcess(
    session: XDebugSession,
    dapDebugSession: DapDebugSession,
    xDebugProcessScope: CoroutineScope,
    globalScope: CoroutineScope,
    debugAdapterDescriptor: DebugAdapterDescriptor<*>,
    executionEnvironment: ExecutionEnvironment,
    executionResult: ExecutionResult?,
    startRequestType: DapStartRequest,
    startRequestArguments: Map<String, Any?>,
  ): DapXDebugProcess = JupyterPyDapDebugProcess(session, dapDebugSession, xDebugProcessScope, globalScope, debugAdapterDescriptor, executionEnvironment,
                                                 executionResult, startRequestType, startRequestArguments, state!!)

  /**
   * The client gets the platform's event consumer wrapped in the notebook's consumer; the other
   * arguments are not used.
   */
  override fun createClient(
    eventConsumer: DapEventConsumer,
    environment: ExecutionEnvironment,
    executionResult: ExecutionResult?,
    commandProcessor: DapCommandProcessor,
    sessionScope: CoroutineScope,
  ): DapClient = DapClient(JupyterPyDapEventConsumer(eventConsumer))

  private companion object {
    // A single shared mapper, used here only to quote strings as JSON literals.
    val JSON = ObjectMapper()
  }
}
