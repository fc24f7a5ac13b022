package com.intellij.python.dap.target

import com.intellij.execution.target.TargetBasedSdkAdditionalData
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.wsl.WslPath
import com.intellij.execution.wsl.getRootMappings
import com.intellij.execution.wsl.target.WslTargetEnvironmentConfiguration
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.util.PathUtil
import com.intellij.util.system.OS
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Target-environment helpers for running a debugpy runner with the interpreter of [sdk].
 *
 * Transport selection:
 * - WSL: "native"
 * - other targets: "tcp"
 * - local: "native", or "tcp" on Windows
 *
 * Path handling (IDE-path -> runner-path for launch env / args):
 * - native local: host path as-is
 * - WSL: `WSLDistribution.getWslPath`, i.e. /mnt/<drive>/...
 *
 * Runner environment handling: for targets, env keys containing "=" are removed.
 */
class DebugpyTargetEnvironment(val sdk: Sdk) {
  private val targetConfig: TargetEnvironmentConfiguration? =
    (sdk.sdkAdditionalData as? TargetBasedSdkAdditionalData)?.targetEnvironmentConfiguration
  private val wslConfig: WslTargetEnvironmentConfiguration? =
    targetConfig as? WslTargetEnvironmentConfiguration

  /** null when the runner is a plain local/host interpreter (no target wrapping). */
  val targetConfiguration: TargetEnvironmentConfiguration? get() = targetConfig

  val isTargetBased: Boolean get() = targetConfig != null

  val isSupported: Boolean get() {
    // Only local interpreters and WSL targets are supported; any other target configuration
    // returns false.
    return targetConfig == null || wslConfig != null
  }

  /** Runner -> adapter-host connection transport: "native" or "tcp". */
  val transport: String get() {
    // WSL must be checked before the generic target case: a WSL configuration is also a target
    // configuration and would otherwise get "tcp".
    return when {
      wslConfig != null -> "native"
      targetConfig != null -> "tcp"
      else -> if (OS.CURRENT != OS.Windows) "native" else "tcp"
    }
  }

  /** Maps one IDE-side path (host) to the path the runner on this target must use. */
  fun mapToTargetPath(path: String): String {
    // Blank input is returned as-is rather than passed to the mapper.
    if (path.isBlank()) return path
    return when {
      // When mapping yields null (no distribution, or an unparsable path), the original path is
      // kept.
      wslConfig != null -> wslMapPath(wslConfig, path) ?: path
      else -> path
    }
  }

  /**
   * Maps an IDE-side ";"-separated python path list to the runner-side ":"-separated
   * form, mapping each entry with [mapToTargetPath]. For non-target SDKs (see
   * [isTargetBased]) this returns [pathList] unchanged.
   */
  fun mapPathListToTarget(pathList: String): String {
    if (!isTargetBased) return pathList
    // Entries are split on ";" and joined with ":". Empty entries from ";;" stay empty because
    // blank paths are not mapped.
    return pathList.split(WINDOWS_PATH_SEPARATOR).joinToString(UNIX_PATH_SEPARATOR) { mapToTargetPath(it) }
  }

  /**
   * For WSL: the distribution's root mappings as localRoot/remoteRoot pairs for debugpy;
   * mappings with a blank root are skipped. Null when not WSL or no mappings are available.
   */
  fun getDebugpyPathMappings(): List<Map<String, String>>? {
    val distribution = wslConfig?.distribution ?: return null
    val rootMappings = distribution.getRootMappings() ?: return null
    return rootMappings.mapNotNull { mapping ->
      val local = mapping.localRoot
      val remote = mapping.remoteRoot
      if (local.isNullOrBlank() || remote.isNullOrBlank()) null
      else mapOf("localRoot" to local, "remoteRoot" to remote)
    }
  }

  fun sanitizeEnv(env: MutableMap<String, String>) {
    if (!isTargetBased) return
    // Applies to targets only; the local environment is left untouched. Such a key would break the
    // NAME=VALUE form, where "=" separates name from value.
    env.keys.removeAll { it.contains('=') }
  }

  /**
   * Converts a host-side python installation root to the path form the python
   * runner uses to locate imports/binaries.
   */
  fun normalizePythonPath(homePath: String): String {
    // Target paths are passed through; only local paths are converted to the host's separator
    // form.
    return if (isTargetBased) homePath else PathUtil.toSystemDependentName(homePath)
  }

  private fun wslMapPath(config: WslTargetEnvironmentConfiguration, path: String): String? {
    val distribution = config.distribution ?: return null
    val parsedWindowsUnc = WslPath.parseWindowsUncPath(path)
    if (parsedWindowsUnc != null) {
      val parsedDistribution = parsedWindowsUnc.distributionId
      // A UNC path into this same distribution (id compared case-insensitively) maps straight to
      // its Linux path. A UNC path into another distribution falls through to getWslPath.
      if (parsedDistribution.equals(distribution.msId, ignoreCase = true)) return parsedWindowsUnc.linuxPath
    }
    // A leading '/' is taken as already runner-side and returned unchanged.
    if (path.startsWith('/')) return path
    // Unparsable or unmappable host paths give null, so the caller falls back to the input.
    return try {
      distribution.getWslPath(Path.of(path))
    }
    catch (_: InvalidPathException) { null }
    catch (_: IllegalArgumentException) { null }
  }
}

private const val WINDOWS_PATH_SEPARATOR = ";"
private const val UNIX_PATH_SEPARATOR = ":"
