/*
 * Launches a JupyterLab server through PythonExecuteUtils.createProcess after normalizing its
 * arguments. createProcess first settles on a port: an explicit one from the run parameters,
 * otherwise none for a local interpreter, otherwise one that findRandomRemotePort gets by running
 * a small Python snippet on a stripped copy of the target environment. That port replaces every
 * port option and is also handed on as the port list. A notebook directory taken from the working
 * directory is added only when none was given, and helper paths are added unless the debugger
 * backend is PYDEVD.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.target.PersistentTargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetProgressIndicatorAdapter
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.execution.target.value.constant
import com.intellij.execution.target.value.targetPath
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.py.helpers.JupyterPyHelperProvider
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.sdk.TargetProcessRunResult
import com.jetbrains.python.sdk.configureBuilderToRunPythonOnTarget
import com.jetbrains.python.statistics.InterpreterTarget
import com.jetbrains.python.statistics.getExecutionType
import java.nio.file.Path
import java.util.function.Function
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Starts the Jupyter server process. Uses the [com.jetbrains.python.sdk.PythonExecuteUtils.createProcess]
 */
object JupyterLabManagedServerStarter {
    suspend fun createProcess(
        runParams: List<String>,
        pythonSdk: Sdk,
        project: Project,
        module: Module,
        workingDirectory: String?,
        envVariables: Map<String, String>,
    ): TargetProcessRunResult {
        // distinct() keeps the appended flags only once, even when runParams already contain them.
        var targetRunArgs = (runParams + "--no-browser" + "--allow-root").distinct()
        // --port is looked up before -p, and a value that is not an integer counts as absent.
        val providedPort = searchCmdArgValue(runParams, "--port")?.toIntOrNull()
                           ?: searchCmdArgValue(runParams, "-p")?.toIntOrNull()
        // For a local interpreter with no explicit port, no port is forced and Jupyter picks its
        // own. For a remote one, a free port is asked from the target.
        val portToUse = providedPort
                        ?: if (getExecutionType(pythonSdk) == InterpreterTarget.LOCAL) null
                        else obtainRandomRemotePort(project, pythonSdk)

        // Replace the port options ("--port", "-p" and their "=" forms), and the value that follows
        // a bare one, by a single long one with the resolved port. Other options such as
        // "--port-retries" stay.
        if (portToUse != null)
            // The filter reads the list as it was before this assignment. For example, ["--port",
            // "8888", "x"] with port 8888 becomes ["x", "--port=8888"]: the option is dropped, and
            // so is "8888" because it follows a bare option.
            targetRunArgs = (targetRunArgs.filterIndexed { i, arg ->
                !(arg in listOf("--port", "-p") || arg.startsWith("--port=") || arg.startsWith("-p=")) &&
                targetRunArgs.getOrNull(i - 1) !in listOf("--port", "-p")
            }) + "--port=$portToUse"

        // Keys on the right of a map plus win, so this value overrides any caller-supplied entry
        // with the same name.
        val envs = envVariables + ("PYDEVD_IPYTHON_COMPATIBLE_DEBUGGING" to "1")
        // The path is resolved per target environment, so on a remote target the local working
        // directory is mapped to its target-side path.
        val notebookDirArgs = workingDirectory
                                  ?.takeIf { searchCmdArgValue(targetRunArgs, "--notebook-dir") == null }
                                  ?.let { val notebookDirPath = targetPath(Path.of(workingDirectory))
                                      listOf<Function<TargetEnvironment, String>>(Function {
                                          "--notebook-dir=" + notebookDirPath.apply(it)
                                      })
                                  } ?: emptyList()

        // listOfNotNull gives an empty list when no port was resolved.
        return PythonExecuteUtils.createProcess(
            project,
            module,
            pythonSdk,
            "jupyterlab",
            targetRunArgs.map(::constant) + notebookDirArgs,
            envs,
            workingDirectory?.let(Path::of),
            null,
            listOfNotNull(portToUse),
            JupyterSettings.getInstance().includeSourceRootsToPythonPath,
            getAdditionalPythonPaths(project),
        )
    }

    /**
     * coroutineToIndicator runs the blocking search with a ProgressIndicator while the caller
     * suspends.
     */
    private suspend fun obtainRandomRemotePort(project: Project, sdk: Sdk): Int = coroutineToIndicator { indicator ->
        findRandomRemotePort(sdk, project, indicator)
    }

    /**
     * Helper paths are only added when the selected debugger backend is not PYDEVD. They are
     * turned into constant values with forward-slash separators.
     */
    private fun getAdditionalPythonPaths(project: Project): List<Function<TargetEnvironment, String>> =
        when (PyDebuggerOptionsProvider.getInstance(project).selectedBackend) {
            PyDebuggerBackend.PYDEVD -> emptyList()
            else -> JupyterPyHelperProvider.getLocalPaths(listOf("")).map { constant(it.invariantSeparatorsPathString) }
        }

    /**
     * Asks the target interpreter for a free port.
     * Returns the default port when the target is not persistent or no port could be obtained.
     */
    private fun findRandomRemotePort(sdk: Sdk, project: Project, progressIndicator: ProgressIndicator): Int {
        val targetInterpreter = PythonInterpreterTargetEnvironmentFactory
            .findPythonTargetInterpreter(sdk, project)
        val request = targetInterpreter.targetEnvironmentRequest
        // Only persistent target configurations are probed, and any other kind falls through to
        // the default port.
        if (request.configuration is PersistentTargetEnvironmentConfiguration) {
            // Works on a duplicate with all port bindings and volumes cleared, so preparing the
            // probe environment sets up no forwarding or file transfer and leaves the original
            // request untouched.
            val clearedRequest = request.duplicate()
            clearedRequest.apply {
                localPortBindings.clear()
                targetPortBindings.clear()
                downloadVolumes.clear()
                uploadVolumes.clear()
            }
            val (targetEnvironment, commandLineBuilder) = clearedRequest
                .prepareEnvironment(TargetProgressIndicatorAdapter(progressIndicator)) to TargetedCommandLineBuilder(clearedRequest)
            // The finally block shuts the probe environment down whether the probe returns a port,
            // fails or throws.
            try {
                configureBuilderToRunPythonOnTarget(sdk,
                                                    commandLineBuilder)
                commandLineBuilder.addParameter("-c")
                commandLineBuilder.addParameter(FREE_PORT_PYTHON_SNIPPET)
                val commandLine = commandLineBuilder.build()
                val process = targetEnvironment.createProcess(commandLine, progressIndicator)
                CapturingProcessHandler(process, null, commandLine.toString()).let {
                    // Waits at most 5000 ms, and the true argument asks for the process to be
                    // destroyed on timeout.
                    val output = it.runProcess(5000, true)
                    val outputOrNull = output.takeIf { it.exitCode == 0 }
                    // Only a zero exit code with stdout that parses as an integer returns early.
                    // Anything else falls through to the error log.
                    outputOrNull?.stdout?.trim()?.toIntOrNull()?.run {
                        return this
                    }
                    // The error is logged with stdout and stderr attached, and execution then
                    // continues to the default port below.
                    Logger.getInstance(JupyterLabManagedServerStarter::class.java).error("Failed to get a free remote port for listening on ${request.configuration} using $sdk, exit code ${output.exitCode}",
                                                                                         Attachment("stdout.txt",
                                                                                                    output.stdout),
                                                                                         Attachment("stderr.txt",
                                                                                                    output.stderr))
                }
            } finally {
                targetEnvironment.shutdown()
            }
        }
        // Fallback port, returned for non-persistent targets and whenever the probe failed.
        return 32001
    }

    /**
     * Binding to port 0 on the loopback address makes the OS choose a free port. The snippet
     * prints that port and closes the socket.
     */
    private const val FREE_PORT_PYTHON_SNIPPET = """
import socket
s = socket.socket(socket.AF_INET)
s.bind(('127.0.0.1', 0))
_, listen_port = s.getsockname()
s.close()
print(listen_port)
"""
}
