// Stand-in for the IDE platform's GeneralCommandLine: only what this project calls. An executable
// and its parameters, started through ProcessBuilder with no shell.
package com.intellij.execution.configurations

import java.nio.charset.Charset
import java.nio.file.Path

open class GeneralCommandLine() {
  private var exePath = ""
  private val parameters = mutableListOf<String>()
  var workDirectory: Path? = null
    private set
  val environment: MutableMap<String, String> = LinkedHashMap()
  var charset: Charset = Charsets.UTF_8
    private set

  constructor(exePath: String) : this() {
    this.exePath = exePath
  }

  fun withExePath(exePath: String) = apply { this.exePath = exePath }

  fun withParameters(parameters: List<String>) = apply { this.parameters += parameters }

  fun withWorkingDirectory(path: Path?) = apply { workDirectory = path }

  fun withWorkDirectory(path: String?) = apply { workDirectory = path?.let { Path.of(it) } }

  fun withEnvironment(environment: Map<String, String>) = apply { this.environment += environment }

  fun addParameter(parameter: String) {
    parameters += parameter
  }

  fun addParameters(vararg parameters: String) {
    this.parameters += parameters
  }

  /** The executable and its parameters. */
  fun getCommandLineList(exeName: String?): List<String> = listOf(exeName ?: exePath) + parameters

  fun withCharset(charset: Charset) = apply { this.charset = charset }

  /**
   * Neither the executable nor the working directory is checked here, so failures come as
   * IOException, where the platform's class throws ExecutionException.
   */
  fun createProcess(): Process =
    ProcessBuilder(getCommandLineList(null)).directory(workDirectory?.toFile()).also { it.environment() += environment }.start()
}
