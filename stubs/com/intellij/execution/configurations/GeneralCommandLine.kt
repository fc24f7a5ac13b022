// Stand-in for the IDE platform's GeneralCommandLine: only what this project calls. An executable
// and its parameters, started through ProcessBuilder with no shell.
package com.intellij.execution.configurations

import java.nio.charset.Charset
import java.nio.file.Path

open class GeneralCommandLine {
  private var exePath = ""
  private val parameters = mutableListOf<String>()
  private var workDirectory: Path? = null
  var charset: Charset = Charsets.UTF_8
    private set

  fun withExePath(exePath: String) = apply { this.exePath = exePath }

  fun withParameters(parameters: List<String>) = apply { this.parameters += parameters }

  fun withWorkingDirectory(path: Path?) = apply { workDirectory = path }

  fun withCharset(charset: Charset) = apply { this.charset = charset }

  fun createProcess(): Process = ProcessBuilder(listOf(exePath) + parameters).directory(workDirectory?.toFile()).start()
}
