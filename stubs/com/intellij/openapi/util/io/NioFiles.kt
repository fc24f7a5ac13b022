// Stand-in for the IDE platform's NioFiles and NioPathUtil: only what this project calls.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

object NioFiles {
  @JvmStatic
  fun copyRecursively(from: Path, to: Path) {
    Files.walk(from).use { paths ->
      paths.forEach { Files.copy(it, to.resolve(from.relativize(it).toString())) }
    }
  }
}

object NioPathUtil {
  @JvmStatic
  fun toNioPathOrNull(path: String): Path? = try { Path.of(path) } catch (_: InvalidPathException) { null }
}
