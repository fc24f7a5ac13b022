// Stand-in for the Python plug-in's helpers locator: only what this project calls. The helpers are
// looked up in the folder of the system property python.helpers.path (.ci/run installs debugpy
// there); a helper found nowhere is an empty folder.
package com.intellij.python.community.helpersLocator

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists

object PythonHelpersLocator {
  private val root = System.getProperty("python.helpers.path")?.let { Path.of(it) }
  private val missing by lazy { Files.createTempDirectory("python-helpers") }

  @JvmStatic
  fun findPathInHelpers(name: String): Path = root?.resolve(name)?.takeIf { it.exists() } ?: missing.resolve(name).createDirectories()
}
