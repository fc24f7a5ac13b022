/*
 * Manages debugpy log directories: it picks a base directory from a registry path or from the IDE
 * log folder, creates a timestamped subdirectory on each createLogDir call, and prunes older
 * subdirectories unless the registry path is set. It also adds or removes the adapter log file
 * pattern as a log tab on a Python run configuration. It reports logging as enabled through the
 * debugger settings or the registry path.
 */
package com.intellij.python.dap

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.fs.EelFileUtils
import com.intellij.util.PathUtil
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import com.jetbrains.python.run.AbstractPythonRunConfiguration
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Comparator

@ApiStatus.Internal
object PyDapLogHandler {
  /**
   * Counts the new directory too, so at most this many remain once createLogDir returns.
   */
  private const val MAX_USER_LOG_DIRS: Int = 3
  private const val USER_LOG_BASE_DIR_NAME: String = "debugpy-logs"
  private val TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
  private const val ADAPTER_LOG_PATTERN = "debugpy.adapter-*.log"

  fun createLogDir(): Path {
    val baseDir = getLogBaseDir()
    Files.createDirectories(baseDir)
    if (!isDevLogEnabled()) {
      cleanupOldLogDirs(baseDir)
    }
    val timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT)
    // The random suffix keeps two calls within the same second from colliding.
    return Files.createTempDirectory(baseDir, "${timestamp}_")
  }

  fun addLogFileToConfiguration(profile: AbstractPythonRunConfiguration<*>, logDir: Path) {
    // Forward slashes and no trailing slash let the glob join with exactly one separator.
    val logDirPath = PathUtil.toSystemIndependentName(logDir.toString()).trimEnd('/')
    val adapterLogFilePattern = "$logDirPath/$ADAPTER_LOG_PATTERN"
    profile.addLogFile(adapterLogFilePattern, PythonDapBundle.message("debugger.dap.adapter.logs.tab.title"), true, false, true)
  }

  fun removeLogFileFromConfiguration(profile: AbstractPythonRunConfiguration<*>) {
    // Matches only by tab title, so every log entry with that title is removed.
    profile.logFiles.removeAll { it.name == PythonDapBundle.message("debugger.dap.adapter.logs.tab.title") }
  }

  fun isLoggingEnabled(): Boolean {
    return PyDebuggerSettings.getInstance().isDebugpyLoggingEnabled || isDevLogEnabled()
  }

  private fun cleanupOldLogDirs(baseDir: Path) {
    try {
      val dirs = Files.list(baseDir).use { stream ->
        stream
          .filter { Files.isDirectory(it) }
          .sorted(Comparator.comparing<Path, String> { it.fileName.toString() })
          .toList()
      }
      // Leaves room for the directory about to be created: with 5 existing, 5 - 3 + 1 = 3 are
      // deleted. Timestamp-first names sort oldest first.
      val toDelete = dirs.size - MAX_USER_LOG_DIRS + 1
      if (toDelete > 0) {
        dirs.take(toDelete).forEach { EelFileUtils.deleteRecursively(it) }
      }
    }
    catch (e: IOException) {
      // Cleanup failure is only logged, so directory creation still proceeds.
      LOG.warn("Failed to clean up old debugpy log directories", e)
    }
  }

  fun isDevLogEnabled(): Boolean {
    val path = Registry.get(LOG_PATH_REGISTRY_KEY).asString()
    return path.isNotBlank()
  }

  /**
   * The registry path wins whenever it is non-blank, the same test isDevLogEnabled uses.
   */
  fun getLogBaseDir(): Path {
    val devLogPath = Registry.get(LOG_PATH_REGISTRY_KEY).asString()
    return if (devLogPath.isNotBlank()) Path.of(devLogPath) else PathManager.getLogDir().resolve(USER_LOG_BASE_DIR_NAME)
  }

  private const val LOG_PATH_REGISTRY_KEY = "debugpy.dap.log.path"
  const val DEBUGPY_LOG_DIR_ENV: String = "DEBUGPY_LOG_DIR"
  const val DEBUGPY_LOG_ROLLING_ENV: String = "DEBUGPY_LOG_ROLLING"
}
