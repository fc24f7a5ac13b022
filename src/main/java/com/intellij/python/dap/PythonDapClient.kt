/*
 * Serves reverse requests and custom notifications from a Python debug adapter. A startDebugging
 * request creates a child debug session through PythonDapDebugSubprocessService on the EDT, and
 * that child is stopped when rootJob completes. A runInTerminal request starts the launcher
 * command through ExecService, either on the SDK's target or through Eel. It hands the launcher's
 * stdin to the adapter descriptor, forwards stdout and stderr as output events, and kills the
 * process when sessionScope is cancelled. Both requests return CompletableFutures that coroutines
 * complete later, while loggedDebugpySockets is the only mutable state, used to report each socket
 * once.
 */
package com.intellij.python.dap

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.platform.dap.DapClient
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.python.community.execService.Args
import com.intellij.python.community.execService.BinOnEel
import com.intellij.python.community.execService.BinOnTarget
import com.intellij.python.community.execService.BinaryToExec
import com.intellij.python.community.execService.ExecGetProcessOptions
import com.intellij.python.community.execService.ExecService
import com.intellij.python.community.execService.TtySize
import com.intellij.python.dap.statistics.PythonDapUsageCollector
import com.intellij.python.dap.subprocess.PythonDapDebugSubprocessService
import com.intellij.python.dap.target.DebugpyTargetEnvironment
import com.intellij.python.dap.target.debugpyTargetFor
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.getOrNull
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import com.jetbrains.python.run.PythonRunConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CompletableFuture

/**
 * rootJob defaults to the job of sessionScope, and every child session started by startDebugging
 * is torn down when rootJob completes.
 */
internal class PythonDapClient(
    private val project: Project,
    eventConsumer: DapEventConsumer,
    val adapter: DebugAdapterDescriptor<PythonDapAdapter>,
    val sessionScope: CoroutineScope,
    private val runProfile: AbstractPythonRunConfiguration<*>?,
    private val rootJob: Job = sessionScope.coroutineContext.job,
) : DapClient(eventConsumer) {

    /**
     * Holds the sockets already printed to the console; debugpySockets only ever adds to it.
     */
    var loggedDebugpySockets: Set<DebugpySocketInfo> = emptySet()

    override fun startDebugging(args: StartDebuggingRequestArguments?): CompletableFuture<Void>? {
        // A null request or a missing configuration completes at once with null, and no subprocess
        // session is started.
        val config = args?.configuration ?: return CompletableFuture.completedFuture(null)

        PythonDapUsageCollector.logSubprocessSpawned(project)
        val future = CompletableFuture<Void>()
        PythonDapCoroutineScopeHolder.scope(project).launch {
            val childSession = try {
                // runSubprocess runs on the EDT and receives rootJob; an exception from it lands
                // in the catch below instead of escaping the coroutine.
                withContext(Dispatchers.EDT) {
                    project.service<PythonDapDebugSubprocessService>().runSubprocess(
                        project, config, runProfile?.sdk, rootJob,
                    )
                }
            }
            catch (e: Exception) {
                // A failed start fails the request instead of leaving the adapter waiting.
                future.completeExceptionally(e)
                return@launch
            }
            // A null child session leaves nothing to stop, yet the future below still completes
            // normally.
            if (childSession != null) {
                // Stop the child session once the root job completes.
                rootJob.invokeOnCompletion {
                    // invokeOnCompletion handlers can run on whatever thread completes the job, so
                    // stopping is moved onto the EDT; the session is stopped first, then its
                    // process handler is destroyed.
                    PythonDapCoroutineScopeHolder.scope(project).launch(Dispatchers.EDT) {
                        childSession.stop()
                        childSession.debugProcess.processHandler.destroyProcess()
                    }
                }
            }
            try {
                future.complete(null)
            }
            catch (e: Exception) {
            }
        }
        return future
    }

    @Throws(PyDebuggerException::class)
    override fun runInTerminal(args: RunInTerminalRequestArguments?): CompletableFuture<RunInTerminalResponse> {
        val cmdArgs = args?.args
        // A null or empty argument list throws at once instead of returning a failed future.
        if (cmdArgs.isNullOrEmpty()) {
            throw PyDebuggerException("No valid arguments for runInTerminal")
        }

        // Resolve the target environment for the session's SDK so paths translate correctly.
        val sdk = runProfile?.sdk
        // Without an SDK or a matching debugpy target, target stays null and paths pass through
        // unchanged.
        val target: DebugpyTargetEnvironment? = sdk?.let { debugpyTargetFor(it) }

        // Translate the incoming working directory via the session target environment.
        val rawCwd = args.cwd?.takeIf { it.isNotBlank() }
        // A blank cwd counts as absent; if the target cannot map the path, the raw path is kept.
        val targetWorkingDirPath: String? = rawCwd?.let { target?.mapToTargetPath(it) ?: it }

        // Merge the incoming env with a PWD hint pointing at the translated working directory.
        val envs = args.env ?: emptyMap()
        val mergedEnv: MutableMap<String, String> = envs.toMutableMap()
        if (targetWorkingDirPath != null) {
            // PWD replaces any PWD the adapter already sent in env.
            mergedEnv["PWD"] = targetWorkingDirPath
        }
        // The first element is the executable and the rest are its arguments; for example
        // ["python", "launcher.py", "--port", "5678"] runs "python" with three arguments.
        val launcherArgs = Args(*cmdArgs.drop(1).toTypedArray())

        // With a target configuration, the executable and working directory are set on the
        // target's command builder. Otherwise the paths must parse as local Nio paths.
        val behaviour: BinaryToExec = if (target?.targetConfiguration != null) {
            val targetConf = target.targetConfiguration!!
            BinOnTarget({ builder ->
                builder.exePath = cmdArgs[0]
                if (targetWorkingDirPath != null) builder.workingDirectory = targetWorkingDirPath
            }, targetConf)
        }
        else {
            val exePath = NioPathUtil.toNioPathOrNull(cmdArgs[0])
            // An executable path that does not parse completes the response with null rather than
            // failing it.
            if (exePath == null) return CompletableFuture.completedFuture(null)
            val wdNio = targetWorkingDirPath?.let { NioPathUtil.toNioPathOrNull(it) }
            // PWD is rewritten to the Nio path's string form so it matches the working directory
            // passed to BinOnEel.
            if (wdNio != null) mergedEnv["PWD"] = wdNio.toString()
            BinOnEel(exePath, wdNio)
        }

        // Only a PythonRunConfiguration with terminal emulation enabled gets a pseudo-terminal of
        // the default size; every other profile runs without one.
        val tty = if ((runProfile as? PythonRunConfiguration)?.emulateTerminal() == true) {
            TtySize(DEFAULT_TERMINAL_ROWS, DEFAULT_TERMINAL_COLS)
        }
        else {
            null
        }

        val response = CompletableFuture<RunInTerminalResponse>()

        // Execution is asynchronous, so runInTerminal returns the response before the process
        // exists.
        sessionScope.launch {
            val dapProcessResult = ExecService().executeGetProcess(
                behaviour,
                launcherArgs,
                options = ExecGetProcessOptions(mergedEnv, tty = tty),
            )
            val process = dapProcessResult.getOrNull()
            if (process == null) {
                // A failed launch yields a null response, and no stream forwarding or cleanup is
                // set up.
                response.complete(null)
                return@launch
            }
            // Hand the launcher's stdin to the adapter so debuggee input requests can be answered.
            (adapter as? PyDebugAdapterDescriptor)?.stdinConnector?.invoke(process.outputStream)
            // Forward the launcher's stdout as DAP output events.
            sessionScope.launch(Dispatchers.IO) {
                forwardStream(process.inputStream, "stdout")
            }
            // Forward stderr too.
            sessionScope.launch(Dispatchers.IO) {
                forwardStream(process.errorStream, "stderr")
            }
            // Wait until sessionScope cancels, then clean up the process.
            sessionScope.launch {
                try {
                    awaitCancellation()
                }
                finally {
                    if (process.isAlive) {
                        process.destroy()
                    }
                    try {
                        process.inputStream.close()
                    }
                    catch (_: IOException) {
                    }
                    try {
                        process.errorStream.close()
                    }
                    catch (_: IOException) {
                    }
                    try {
                        process.outputStream.close()
                    }
                    catch (_: IOException) {
                    }
                }
            }
            PythonDapUsageCollector.logLauncherStarted(project)
            // The pid is narrowed to Int for the DAP response, and the response is completed only
            // after the forwarding and cleanup coroutines are launched.
            response.complete(RunInTerminalResponse().apply { processId = process.pid().toInt() })
        }
        return response
    }

    /**
     * Reads from [stream] and emits each chunk as a DAP output event of [category].
     */
    private fun forwardStream(stream: InputStream, category: String) {
        // The reader uses the default charset and reads up to 4096 chars at a time; read returns
        // -1 at end of stream. Chunk boundaries are arbitrary, so one line may span two output
        // events.
        val reader = InputStreamReader(stream)
        val buf = CharArray(4096)
        var n: Int
        while (reader.read(buf).also { n = it } != -1) {
            if (n > 0) {
                output(OutputEventArguments().also {
                    it.output = String(buf, 0, n)
                    it.category = category
                })
            }
        }
    }

    @JsonNotification
    @Suppress("unused")
    fun pydevdInputRequested(args: Any?) {
        // args is ignored; an empty console output event is sent before the adapter's input
        // notifier runs.
        output(OutputEventArguments().also {
            it.output = ""
            it.category = "console"
        })
        // Notify the adapter that the debuggee is waiting for input.
        (adapter as? PyDebugAdapterDescriptor)?.inputNotifier?.invoke()
    }

    @JsonNotification
    @Suppress("unused")
    fun debugpySockets(args: DebugpySocketsEventArguments) {
        for (socket in args.sockets) {
            // Report each non-internal socket only once.
            if (!socket.internal && socket !in loggedDebugpySockets) {
                // The socket is recorded before printing, so a duplicate later in the same list is
                // skipped as well.
                loggedDebugpySockets += socket
                output(OutputEventArguments().apply {
                    // The bundle message takes the host and port as text, and a newline is
                    // appended so each socket lands on its own console line.
                    output = PythonDapBundle.message(
                        "pythonDap.client.debugpySockets.message",
                        socket.host,
                        socket.port.toString(),
                    ) + "\n"
                    category = "console"
                })
            }
        }
    }
}
