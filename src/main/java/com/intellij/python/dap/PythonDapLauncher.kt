package com.intellij.python.dap

import com.intellij.execution.ExecutionException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.ShutDownTracker
import com.intellij.openapi.util.io.NioFiles
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.connection.DebugAdapterSocketConnection
import com.intellij.platform.eel.fs.EelFileUtils
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.python.community.execService.Args
import com.intellij.python.community.execService.ExecGetProcessOptions
import com.intellij.python.community.execService.ExecService
import com.intellij.python.community.helpersLocator.PythonHelpersLocator
import com.intellij.python.dap.statistics.PythonDapUsageCollector
import com.intellij.python.dap.target.debugpyTargetFor
import com.jetbrains.python.run.PythonInterpreterTargetEnvironmentFactory
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import com.jetbrains.python.run.target.PathPythonHelpersMapping
import com.jetbrains.python.sdk.executeGetProcess
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.pathString
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope


private const val HOST_PARAM = "--host"
internal const val LOCALHOST_IP = "127.0.0.1"
private const val PORT_PARAM = "--port"
private const val LOG_DIR_PARAM = "--log-dir"

/**
 * Attempt counts and intervals go straight to DebugAdapterSocketConnection; 50 attempts 500 ms
 * apart span roughly 25 seconds.
 */
private const val MAX_LAUNCH_CONNECTION_ATTEMPTS = 50
internal const val MAX_ATTACH_CONNECTION_ATTEMPTS = 50
private const val LAUNCH_ATTEMPT_INTERVAL_MS = 500
internal const val ATTACH_ATTEMPT_INTERVAL_MS = 500

/**
 * Created once, when this file's top-level state is first initialized, and resolved with
 * toRealPath so that symlinks in the temp location are resolved in the paths given to the
 * interpreter.
 */
private val tempRootDirectory = Files.createTempDirectory("debugpy").toRealPath()

@Throws(ExecutionException::class)
internal suspend fun createLaunchDebugAdapter(
  serviceScope: CoroutineScope,
  project: Project,
  sdk: Sdk,
  port: Int,
  logDir: String?,
): DebugAdapterHandle {
  val adapterProcessStartupCollector = PythonDapUsageCollector.adapterProcessStartup(project)
  withBackgroundProgress(project, PythonDapBundle.message("dap.adapter.progress.title.starting"), true) {
    val params = Args()
    val debugpyTarget = debugpyTargetFor(sdk)
    // A target-based SDK runs the adapter from the helpers copy on the target, so its path comes
    // from the target's helpers mapping rather than from the local temp copy.
    if (debugpyTarget.isTargetBased) {
      val remotePath = getRemoteTargetAdapterPath(sdk, project)
      params.addArgs(remotePath)
    }
    else {
      val localPath = getLocalAdapterPath().pathString
      params.addArgs(localPath)
    }
    // The adapter listens on loopback at this port, and the connection step later connects to the
    // same host and port.
    params.addArgs(HOST_PARAM, LOCALHOST_IP, PORT_PARAM, port.toString())

    // The log directory is converted into the target's path space, so a remote adapter writes to
    // its own filesystem. A null or blank result adds no log arguments and no environment.
    val targetLogDir = logDir?.let { debugpyTarget.mapToTargetPath(it) }
    val env = mutableMapOf<String, String>()
    if (!targetLogDir.isNullOrBlank()) {
      params.addArgs(LOG_DIR_PARAM, targetLogDir)
      // Rolling logs are requested only when a log directory is passed and developer logging is
      // off.
      if (!PyDapLogHandler.isDevLogEnabled()) {
        env[PyDapLogHandler.DEBUGPY_LOG_ROLLING_ENV] = "1"
      }
    }

    val options = ExecGetProcessOptions(envs = env)
    val result = ExecService().executeGetProcess(sdk, params, serviceScope, options)
    val error = result.errorOrNull
    // A start failure fails the launch with its cause instead of leaving the connection step to retry.
    if (error != null) {
      PythonDapUsageCollector.finishAdapterProcessStartup(adapterProcessStartupCollector, false)
      LOG.error("Failed to start debug adapter process: ${error.pyError.message}")
      throw ExecutionException(error.pyError.message)
    }
    else {
      PythonDapUsageCollector.finishAdapterProcessStartup(adapterProcessStartupCollector, true)
    }
  }

  // Connection success is counted separately from process startup. Only an ExecutionException from
  // the connection is recorded as a failure before it is rethrown.
  val adapterConnectionCollector = PythonDapUsageCollector.adapterConnection(project, DapStartRequest.Launch)
  try {
    return withBackgroundProgress(project, PythonDapBundle.message("dap.adapter.progress.title.connecting"), true) {
      DebugAdapterSocketConnection(
        LOCALHOST_IP,
        port,
        MAX_LAUNCH_CONNECTION_ATTEMPTS,
        LAUNCH_ATTEMPT_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS),
      ).also {
        PythonDapUsageCollector.finishAdapterProcessStartup(adapterConnectionCollector, success = true)
      }
    }
  }
  catch (e: ExecutionException) {
    PythonDapUsageCollector.finishAdapterProcessStartup(adapterConnectionCollector, success = false)
    throw e
  }
}

/**
 * The helpers path is resolved through an indicator-based API, bridged here with
 * coroutineToIndicator. A forward slash is appended because the result is a target-side path
 * string.
 */
private suspend fun getRemoteTargetAdapterPath(sdk: Sdk, project: Project): String {
  val targetInterpreter = PythonInterpreterTargetEnvironmentFactory.findPythonTargetInterpreter(sdk, project)
  val helpersPath = coroutineToIndicator { resolveHelpersTargetPath(targetInterpreter, it) }
  return helpersPath + "/debugpy/adapter"
}

internal suspend fun createAttachDebugAdapter(project: Project, url: String): DebugAdapterHandle {
  val host = url.substringAfterLast("//").substringBefore(":")
  val port = url.substringAfterLast("//").substringAfterLast(":").toIntOrNull()
  if (port != null) {
    return createAttachDebugAdapter(project, host, port)
  }
  else {
    throw ExecutionException(PythonDapBundle.message("pythonDap.attach.dialog.invalidUrl.error", url))
  }
}

@Throws(ExecutionException::class)
internal suspend fun createAttachDebugAdapter(
  project: Project,
  host: String,
  port: Int
): DebugAdapterHandle {
  val adapterConnectionCollector = PythonDapUsageCollector.adapterConnection(project, DapStartRequest.Attach)
  try {
    // Unlike launch, this progress is not cancellable.
    return withBackgroundProgress(project, PythonDapBundle.message("dap.attach.progress.title.connecting"), false) {
      DebugAdapterSocketConnection(
        host,
        port,
        MAX_ATTACH_CONNECTION_ATTEMPTS,
        ATTACH_ATTEMPT_INTERVAL_MS.toDuration(DurationUnit.MILLISECONDS),
      ).also {
        PythonDapUsageCollector.finishAdapterProcessStartup(adapterConnectionCollector, success = true)
      }
    }
  }
  catch (e: ExecutionException) {
    PythonDapUsageCollector.finishAdapterProcessStartup(adapterConnectionCollector, success = false)
    throw e
  }
}

@Throws(IOException::class)
private fun getLocalAdapterPath(): Path {
  // Both modules must be present. If either is missing, both copies are attempted, and
  // copyDebugModule skips the one that already exists.
  val debugAdapterPath = tempRootDirectory.resolve("debugpy")
  val tablesPath = tempRootDirectory.resolve("pycharm_tables")

  if (!debugAdapterPath.exists() || !tablesPath.exists()) {
    try {
      copyDebugModule(debugAdapterPath, "debugpy")
      copyDebugModule(tablesPath, "pycharm_tables")
    }
    catch (e: IOException) {
      // A failed copy removes the whole temp root so no partial module is left to pass the
      // existence check.
      EelFileUtils.deleteRecursively(tempRootDirectory)
      throw e
    }

    // Registered each time a copy happens, so the shared directory is deleted when the application
    // shuts down.
    ShutDownTracker.getInstance().registerShutdownTask {
      EelFileUtils.deleteRecursively(tempRootDirectory)
    }
  }

  return debugAdapterPath.resolve("adapter")
}

@Throws(IOException::class)
private fun copyDebugModule(targetPath: Path, moduleName: String) {
  if (targetPath.exists()) return
  val source = PythonHelpersLocator.findPathInHelpers(moduleName)
  NioFiles.copyRecursively(source, targetPath)
}

private fun resolveHelpersTargetPath(helpersRequest: HelpersAwareTargetEnvironmentRequest, indicator: ProgressIndicator): String {
  // Only the first helpers mapping is used. Its lazily computed target path is read here, and a
  // missing mapping or a null path fails the launch.
  val helpersMapping: PathPythonHelpersMapping? = helpersRequest.preparePyCharmHelpers().helpers.firstOrNull()
  val targetPath = helpersMapping?.targetPathFun?.value
  if (targetPath != null) return targetPath

  throw ExecutionException(PythonDapBundle.message("debugger.dap.launcher.helpers.error.message"))
}
