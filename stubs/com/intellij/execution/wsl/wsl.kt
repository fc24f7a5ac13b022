// Stand-in for the IDE platform's WSL support: only what this project calls. Paths are mapped the
// way WSL mounts Windows drives; no distribution runs here.
package com.intellij.execution.wsl

import java.nio.file.Path

class WslPath(val distributionId: String, val linuxPath: String) {
  companion object {
    private val UNC = Regex("""^\\\\wsl(?:\$|\.localhost)\\([^\\]+)(.*)$""", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun parseWindowsUncPath(path: String): WslPath? =
      UNC.find(path)?.let { WslPath(it.groupValues[1], it.groupValues[2].replace('\\', '/').ifEmpty { "/" }) }
  }
}

class WslRootMapping(val localRoot: String?, val remoteRoot: String?)

class WSLDistribution(val msId: String) {
  /** `C:\x` gives `/mnt/c/x`. */
  fun getWslPath(path: Path): String? {
    val text = path.toString().replace('\\', '/')
    if (text.length < 2 || text[1] != ':') return null
    return "/mnt/${text[0].lowercaseChar()}${text.substring(2)}"
  }
}

fun WSLDistribution.getRootMappings(): List<WslRootMapping>? = null
