/*
 * An app-level service, obtained through getInstance(). Each call scans PATH again, and no result
 * is cached.
 */
package com.intellij.code.provenance.core.chatter

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds the chatter binary: the first executable `chatter` on the PATH.
 */
@Service(Service.Level.APP)
class ChatterBinaryProvider {
  /**
   * Empty entries, as from "::" or a leading separator, are dropped, and an unset PATH gives null.
   * With PATH /usr/bin:/opt/bin and chatter only in /opt/bin, the result is /opt/bin/chatter.
   */
  fun getBinaryPath(): Path? =
    System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
      .map { Path.of(it, BINARY_NAME) }
      .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

  companion object {
    private const val BINARY_NAME = "chatter"

    fun getInstance(): ChatterBinaryProvider = service()
  }
}
