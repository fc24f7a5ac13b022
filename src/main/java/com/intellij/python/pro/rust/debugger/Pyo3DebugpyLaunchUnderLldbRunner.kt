/*
 * Runs Python debug sessions so that the interpreter can start under a native LLDB session while
 * debugpy attaches to it over a loopback port. canRun decides eligibility, and execute resolves
 * the run state before handing control to launchUnderLldb. launchUnderLldb picks a
 * launch-arguments provider, tries the LLDB start, and falls back to the provider's own launch
 * request when that start is impossible or fails. It then starts the debugpy adapter session
 * through DapProcessStarter. Two helpers build what the LLDB path needs: the listening command
 * line and the attach arguments derived from the launch arguments.
 */
package com.intellij.python.pro.rust.debugger

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Ref
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DapProcessStarter
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.LaunchRequestArguments
import com.intellij.python.community.helpersLocator.PythonHelpersLocator
import com.intellij.python.dap.DAP_ATTACH_TO_LISTENING_DEBUGGEE
import com.intellij.python.pro.rust.Pyo3UsageCollector
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.debugger.PyDebugBackendRunner
import com.jetbrains.python.debugger.PyDebugRunner
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import com.jetbrains.python.sdk.PythonSdkUtil
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Launch-under-LLDB for Python run configurations that have a [DapLaunchArgumentsProvider].
 *
 * When native LLDB is available, the interpreter is started under LLDB with `debugpy --listen
 * --wait-for-client`, and the debugpy adapter session attaches to it. Otherwise the provider's own
 * launch request is used unchanged.
 */
class Pyo3DebugpyLaunchUnderLldbRunner : PyDebugBackendRunner {

  /**
   * Selects the debugpy backend for the adapter session this runner starts.
   */
  override val backend: PyDebuggerBackend = PyDebuggerBackend.DEBUGPY

  override fun getRunnerId(): String = "Pyo3DebugpyLaunchUnderLldbRunner"

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Only the debug executor qualifies, so Run and other executors never reach this runner.
    if (executorId != DefaultDebugExecutor.EXECUTOR_ID) return false
    // Strip IDE-feature wrappers (e.g. `WrappingRunConfiguration`) to reach the Python configuration.
    val unwrappedProfile = (profile as? WrappingRunConfiguration<*>)?.peer ?: profile
    if (unwrappedProfile !is AbstractPythonRunConfiguration<*>) return false
    // A configuration without an SDK is rejected, because no interpreter can be resolved.
    val sdk = unwrappedProfile.sdk ?: return false
    // Only local SDKs are supported.
    if (PythonSdkUtil.isRemote(sdk)) return false
    val project = unwrappedProfile.project
    if (!shouldEnableNativeDebug(project)) return false
    // The provider check receives the original profile, not the unwrapped one, so providers see
    // any wrapper still in place.
    return DapLaunchArgumentsProvider.EP_NAME.extensionList.any {
      it.isApplicable(executorId, profile)
    }
  }

  override fun execute(environment: ExecutionEnvironment) {
    // A copy of the environment bound to this runner supplies the RunProfileState and later the
    // DAP process starter, while the original environment drives the session UI.
    val backendEnvironment = ExecutionEnvironmentBuilder(environment).runner(this).build()
    val state = backendEnvironment.state
    // With no state there is nothing to launch, so the method returns without registering a run.
    if (state == null) {
      LOG.warn("execute: no RunProfileState for ${environment.runProfile.name}; cannot launch under LLDB")
      return
    }
    val project = environment.project
    // The launch runs inside ExecutionManager's start callback, which receives the resulting
    // descriptor promise.
    ExecutionManager.getInstance(project).startRunProfile(environment) {
      launchUnderLldb(environment, backendEnvironment, state)
    }
  }

  private fun launchUnderLldb(
    environment: ExecutionEnvironment,
    backendEnvironment: ExecutionEnvironment,
    state: RunProfileState,
  ): Promise<RunContentDescriptor?> {
    val project = environment.project
    val profile = environment.runProfile
    // The first applicable provider wins; if none applies, the promise resolves to null and no
    // session starts.
    val provider = DapLaunchArgumentsProvider.EP_NAME.extensionList.firstOrNull {
      it.isApplicable(environment.executor.id, profile)
    } ?: return Promises.resolvedPromise(null)

    val launchArgs = provider.getLaunchArguments(project, profile)
    // One port is reserved up front and shared by the debugpy listen command and the attach
    // target, so both must use the same value.
    val port = PyDebugRunner.findAvailableSocketPort()

    // Marks the project as being inside a launch-under-LLDB start for the duration of this call.
    project.putUserData(LAUNCH_UNDER_LLDB_ACTIVE, true)
    // The try/finally clears the flag even when the session start throws, so it never stays set
    // after this call.
    try {
      val nativeSessionRef = Ref.create<XDebugSession>()
      val (request, arguments) = launchUnderLldbOrFallback(environment, launchArgs, port, nativeSessionRef)
      // Only the attach path needs the loopback endpoint; a fallback launch request leaves the
      // environment untouched.
      if (request == DapStartRequest.Attach) {
        backendEnvironment.putUserData(DAP_ATTACH_TO_LISTENING_DEBUGGEE, LOOPBACK to port)
      }
      val processStarter = DapProcessStarter(
        backendEnvironment,
        environment.executor,
        state,
        launchArgs.adapterId,
        request,
        arguments,
      )
      // The session is built with the original environment, while the process starter carries the
      // backend environment and the chosen request.
      val result = XDebuggerManager.getInstance(project)
        .newSessionBuilder(processStarter)
        .environment(environment)
        .startSession()
      // Ties the native session filled in through nativeSessionRef to the lifetime of the debugpy
      // session.
      stopNativeSessionWhenPrimaryStops(result.session, nativeSessionRef)
      return Promises.resolvedPromise(result.runContentDescriptor)
    }
    finally {
      project.putUserData(LAUNCH_UNDER_LLDB_ACTIVE, false)
    }
  }

  /**
   * Starts the interpreter under LLDB and returns an attach request for it, or the provider's
   * original launch request if LLDB is unavailable or the start fails.
   */
  private fun launchUnderLldbOrFallback(
    environment: ExecutionEnvironment,
    launchArgs: LaunchRequestArguments,
    port: Int,
    nativeSessionRef: Ref<XDebugSession>,
  ): Pair<DapStartRequest, Map<String, Any?>> {
    // When LLDB is unavailable, the native start is never attempted and the launch is reported as
    // a failure with reason LLDB_UNAVAILABLE.
    return if (!Pyo3NativeLldbProvisioner.getInstance(environment.project).ensureAvailable()) {
      LOG.info("native LLDB unavailable; using stock debugpy launch (no native Rust session)")
      Pyo3UsageCollector.logNativeSessionFailed(
        environment.project,
        Pyo3UsageCollector.NativeSessionKind.LAUNCH_DEBUGPY,
        Pyo3UsageCollector.NativeSessionFailureReason.LLDB_UNAVAILABLE,
      )
      launchArgs.request to launchArgs.arguments
    }
    else {
      // Any exception from building the command or starting under LLDB is caught, so the caller
      // always gets a usable request.
      try {
        val command = buildDebugpyListenCommand(launchArgs.arguments, port)
        startInterpreterUnderLldb(environment.project, environment, command, nativeSessionRef)
        Pyo3UsageCollector.logNativeSessionStarted(
          environment.project,
          Pyo3UsageCollector.NativeSessionKind.LAUNCH_DEBUGPY,
        )
        // Attach arguments are derived only after the interpreter has started under LLDB
        // successfully.
        DapStartRequest.Attach to buildDebugpyAttachArguments(launchArgs.arguments)
      }
      catch (e: Exception) {
        LOG.warn("launch-under-LLDB failed; falling back to plain debugpy launch (no native Rust session)", e)
        Pyo3UsageCollector.logNativeSessionFailed(
          environment.project,
          Pyo3UsageCollector.NativeSessionKind.LAUNCH_DEBUGPY,
          Pyo3UsageCollector.NativeSessionFailureReason.LAUNCH_EXCEPTION,
        )
        launchArgs.request to launchArgs.arguments
      }
    }
  }

  /** Builds `python [pythonArgs] -m debugpy --listen 127.0.0.1:<port> --wait-for-client <target> [args]`. */
  private fun buildDebugpyListenCommand(args: Map<String, Any?>, port: Int): GeneralCommandLine {
    // A missing or non-string "python" entry throws, which sends the caller down the fallback
    // launch.
    val python = args["python"] as? String ?: error("DAP launch arguments have no 'python' interpreter")
    val command = GeneralCommandLine(python)
    (args["pythonArgs"] as? Collection<*>)?.forEach { command.addParameter(it.toString()) }
    command.addParameters("-m", "debugpy", "--listen", "$LOOPBACK:$port", "--wait-for-client")
    // A non-null "module" takes precedence, so "program" is ignored whenever both are present.
    if (args["module"] != null) {
      command.addParameters("-m", args["module"].toString())
    }
    else {
      if (args["program"] == null) error("DAP launch arguments have neither 'program' nor 'module' to run")
      command.addParameter(args["program"].toString())
    }
    (args["args"] as? Collection<*>)?.forEach { command.addParameter(it.toString()) }
    (args["cwd"] as? String)?.let { command.withWorkDirectory(it) }

    // The launch environment is copied, so the PYTHONPATH change does not alter the caller's map.
    @Suppress("UNCHECKED_CAST")
    val env = (args["env"] as? Map<String, String>)?.toMutableMap() ?: mutableMapOf()
    // Put the bundled debugpy helper first on PYTHONPATH.
    val debugpyParent = PythonHelpersLocator.findPathInHelpers("debugpy").parent.toString()
    // Falls back to ":" if the platform separator property is absent.
    val pathSeparator = System.getProperty("path.separator", ":")
    // An empty or blank PYTHONPATH becomes just the helper path; otherwise "src" becomes
    // "<helpers>:src" on a ":" platform.
    env["PYTHONPATH"] = env["PYTHONPATH"].let {
      if (it.isNullOrBlank()) debugpyParent else debugpyParent + pathSeparator + it
    }
    command.withEnvironment(env)
    return command
  }

  companion object {
    private val LOG: Logger = logger<Pyo3DebugpyLaunchUnderLldbRunner>()
    /**
     * The same loopback address is used for the listen argument and the attach endpoint.
     */
    private const val LOOPBACK: String = "127.0.0.1"
  }
}

/**
 * Keys dropped from the launch `arguments` when turning them into debugpy `attach` arguments:
 * process spawn and connection directives that do not belong in an attach request.
 */
private val LAUNCH_ONLY_KEYS = setOf(
  "python", "pythonArgs", "args", "program", "module", "code",
  "env", "console", "transport",
  "connect", "listen",
  "host", "port",
  "processId",
)

/**
 * Builds debugpy `attach` arguments from the provider's launch arguments: drops [LAUNCH_ONLY_KEYS],
 * keeps everything else, enables `redirectOutput` and sets `variablePresentation` to show
 * protected members inline.
 */
@VisibleForTesting
fun buildDebugpyAttachArguments(launchArguments: Map<String, Any?>): Map<String, Any?> {
  // LinkedHashMap keeps the caller's key order and leaves the input map unmodified.
  val attach = LinkedHashMap(launchArguments)
  // Removing through the keys view drops the matching entries, and keys that are absent are
  // ignored.
  attach.keys.removeAll(LAUNCH_ONLY_KEYS)
  // These two writes overwrite any values the provider supplied. For example,
  // {"program":"a.py","justMyCode":false} becomes
  // {"justMyCode":false,"redirectOutput":true,"variablePresentation":{"protected":"inline"}}.
  attach["redirectOutput"] = true
  attach["variablePresentation"] = mapOf("protected" to "inline")
  return attach
}
