/*
 * Connects the Python debugger (debugpy) to the platform's Debug Adapter Protocol layer by
 * deciding, per run profile, whether to attach to an existing adapter or launch a new one, then
 * building the debug process and client for the session. configureProfileState runs before
 * launchDebugAdapter and passes an optional debugpy log directory through the environment's user
 * data. beforeSessionStart records a startup activity that the next createXDebugProcess call takes
 * and clears. createXDebugProcess also publishes stdin and input-request callbacks through two
 * mutable fields that other code reads.
 */
package com.intellij.python.dap

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DapClient
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.python.dap.attach.PythonDapAttachConfiguration
import com.intellij.python.dap.statistics.PythonDapUsageCollector
import com.intellij.python.dap.subprocess.DAP_ROOT_SESSION_JOB
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfiguration
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.util.net.NetUtils
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.console.PythonDebugLanguageConsoleView
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.debugger.PyExceptionBreakpointType
import com.jetbrains.python.debugger.PyLineBreakpointType
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import com.jetbrains.python.run.PyLaunchPreparer
import java.io.OutputStream
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

internal class PyDebugAdapterDescriptor : DebugAdapterDescriptor<PythonDapAdapter>() {
  override val id: PythonDapAdapter = PythonDapAdapter

  /**
   * Set in beforeSessionStart and handed to the next debug process created, then reset to null.
   */
  private var startupActivity: StructuredIdeActivity? = null

  /**
   * Bound to the most recently created debug process's connectStdin; null until
   * createXDebugProcess has run.
   */
  internal var stdinConnector: ((OutputStream) -> Unit)? = null
  /**
   * Assigned only when createConsoleCommunication returns a value for an execution result.
   */
  internal var inputNotifier: (() -> Unit)? = null

  private val logHandler = PyDapLogHandler

  /**
   * Carries the log directory from configureProfileState to launchDebugAdapter on the same
   * ExecutionEnvironment.
   */
  private val DEBUGPY_LOG_DIR_KEY = Key.create<Path>("PyDebugAdapterDescriptor.debugpyLogDir")

  override val debugAdapterServerClass: Class<out IDebugProtocolServer> = PythonDapProtocolServer::class.java

  /**
   * An anonymous subclass registering Python line and exception breakpoint types with the DAP
   * layer.
   */
  override val breakpointsDescription: DapBreakpointsDescription = object : DapBreakpointsDescription(
    PyLineBreakpointType::class.java,
    PyExceptionBreakpointType::class.java
  ) {}

  override fun createVirtualFileResolver(): PyDapVirtualFileResolver {
    return PyDapVirtualFileResolver()
  }

  override fun beforeSessionStart(project: Project) {
    startupActivity = PythonDapUsageCollector.debuggingStartup(project)
    super.beforeSessionStart(project)
  }

  override fun configureProfileState(environment: ExecutionEnvironment, state: RunProfileState) {
    // Profiles that are not Python run configurations get no logging setup.
    val configuration = environment.runProfile as? AbstractPythonRunConfiguration<*> ?: return
    // Removed unconditionally first, so a run with logging turned off keeps no log file setting
    // left from an earlier run.
    logHandler.removeLogFileFromConfiguration(configuration)

    if (logHandler.isLoggingEnabled()) {
      val logDir = logHandler.createLogDir()
      environment.putUserData(DEBUGPY_LOG_DIR_KEY, logDir)
      logHandler.addLogFileToConfiguration(configuration, logDir)
    }
  }

  override suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle {
    val project = environment.project
    val pythonRunConfiguration = when (environment.runProfile) {
      is PythonDapSubprocessConfiguration -> {
        val config = environment.runProfile as PythonDapSubprocessConfiguration

        // Subprocess sessions must supply a "connect" map; a missing host falls back to
        // LOCALHOST_IP.
        val connect = config.args["connect"] as? Map<*, *> ?: throw ExecutionException(
          PythonDapBundle.message("pythonDap.subprocess.configuration.missing.connect.parameter"))

        val host = (connect["host"] as? String?) ?: LOCALHOST_IP
        // Accepts a number or a numeric string: 5678 or "5678" both give 5678, a Double 5678.9
        // truncates to 5678, and "abc" or a missing port raises ExecutionException.
        val port = when (val rawPort = connect["port"]) {
          is Number -> rawPort.toInt()
          is String -> try {
            rawPort.toInt()
          }
          catch (_: NumberFormatException) {
            throw ExecutionException(PythonDapBundle.message("pythonDap.subprocess.invalid.port.in.connect.parameter", rawPort))
          }
          else -> throw ExecutionException(PythonDapBundle.message("pythonDap.subprocess.invalid.port.in.connect.parameter", rawPort))
        }

        // Only negative ports are rejected here; there is no upper bound check, so 70000 passes on
        // to createAttachDebugAdapter.
        if (port < 0) {
          throw ExecutionException(PythonDapBundle.message("pythonDap.subprocess.invalid.port.in.connect.parameter", port))
        }

        return createAttachDebugAdapter(project, host, port)
      }

      is AbstractPythonRunConfiguration<*> -> {
        // A listening debuggee's host and port stored in the environment take precedence over
        // launching a new adapter.
        environment.getUserData(DAP_ATTACH_TO_LISTENING_DEBUGGEE)?.let {
          val (host, port) = it
          return createAttachDebugAdapter(project, host, port)
        }

        // This is the only branch that falls through to the launch path below; every other branch
        // returns or throws.
        environment.runProfile as AbstractPythonRunConfiguration<*>
      }

      is PythonDapAttachConfiguration -> {
        val serverUrlString = (environment.runProfile as PythonDapAttachConfiguration).remoteAddress
        // A null remote address leads to the missing-URL error instead of an attach attempt.
        return serverUrlString?.let { createAttachDebugAdapter(project, it) }
               ?: throw ExecutionException(PythonDapBundle.message("pythonDap.attach.configuration.missingUrl.error"))
      }

      else -> throw ExecutionException(PythonDapBundle.message("pythonDap.run.configuration.unsupported.error"))
    }

    // Runs before the SDK check, so preparation happens even when the call then fails for lack of
    // an SDK.
    PyLaunchPreparer.prepareAll(environment)

    val sdk = pythonRunConfiguration.sdk ?:
      throw ExecutionException(PythonDapBundle.message("pythonDap.run.provider.noSdk.error"))

    // A negative registry value means that a free port is picked
    val debugPort = Registry.get("debugpy.dap.debug.port").asInteger().let { if (it < 0) NetUtils.findAvailableSocketPort() else it }
    // Null when logging was disabled or configureProfileState returned early for a non-Python
    // profile.
    val logDir = environment.getUserData(DEBUGPY_LOG_DIR_KEY)
    return createLaunchDebugAdapter(PythonDapCoroutineScopeHolder.scope(project), project, sdk, debugPort, logDir?.toString())
  }

  override fun createXDebugProcess(
      session: XDebugSession,
      dapDebugSession: DapDebugSession,
      xDebugProcessScope: CoroutineScope,
      globalScope: CoroutineScope,
      debugAdapterDescriptor: DebugAdapterDescriptor<*>,
      executionEnvironment: ExecutionEnvironment,
      executionResult: ExecutionResult?,
      startRequestType: DapStartRequest,
      startRequestArguments: Map<String, Any?>
  ): DapXDebugProcess {
    // Reading and clearing together ensures one startup activity is passed to at most one debug
    // process.
    val startupActivity = startupActivity.also { startupActivity = null }
    val pyDebugProcess = PythonDapDebugProcess(session, dapDebugSession, xDebugProcessScope, globalScope, debugAdapterDescriptor, executionEnvironment, executionResult, startRequestType, startRequestArguments, startupActivity)
    // Replaces any earlier callback, so stdin always targets the latest process.
    stdinConnector = pyDebugProcess::connectStdin

    // Console wiring needs an execution result; attach-style sessions without one skip it.
    if (executionResult != null) {
      PyDebugRunner.createConsoleCommunication(session.project, executionResult, pyDebugProcess, session)?.let { consoleCommunication ->
        inputNotifier = {
          consoleCommunication.notifyInputRequested()
        }
      }

      (executionResult.executionConsole as? PythonDebugLanguageConsoleView)?.apply {
        // Both the language console view and its embedded pydev console view are marked
        // initialized.
        initialized()
        pydevConsoleView.initialized()
      }
    }

    return pyDebugProcess
  }

  /**
   * Advertises support for the startDebugging and runInTerminal reverse requests on top of the
   * base initialize arguments.
   */
  override fun createInitializeParams(): InitializeRequestArguments = super.createInitializeParams().apply {
    supportsStartDebuggingRequest = true
    supportsRunInTerminalRequest = true
  }

  override fun createClient(
    eventConsumer: DapEventConsumer,
    environment: ExecutionEnvironment,
    executionResult: ExecutionResult?,
    commandProcessor: DapCommandProcessor,
    sessionScope: CoroutineScope
  ): DapClient {
    // If the environment carries a root session job, the client uses it; otherwise this session's
    // own scope job acts as the root.
    val dapRootSessionJob = environment.getUserData(DAP_ROOT_SESSION_JOB) ?: sessionScope.coroutineContext.job

    // The run configuration is null for profiles that are not AbstractPythonRunConfiguration, such
    // as attach or subprocess configurations.
    return PythonDapClient(environment.project, eventConsumer, this, sessionScope, environment.runProfile as? AbstractPythonRunConfiguration<*>, dapRootSessionJob)
  }
}
