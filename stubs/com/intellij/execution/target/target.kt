// Stand-in for the IDE platform's run targets: only what this project calls. The only target is
// this machine.
package com.intellij.execution.target

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.projectRoots.SdkAdditionalData
import java.nio.charset.Charset
import java.nio.file.Path

abstract class TargetEnvironmentConfiguration

interface TargetBasedSdkAdditionalData : SdkAdditionalData {
  val targetEnvironmentConfiguration: TargetEnvironmentConfiguration?
}

class TargetedCommandLineBuilder {
  var exePath: String? = null
  var workingDirectory: String? = null
  private val parameters = mutableListOf<String>()

  fun addParameter(parameter: String) {
    parameters += parameter
  }

  fun addParameters(vararg parameters: String) {
    this.parameters += parameters
  }

  fun build(): TargetedCommandLine = TargetedCommandLine(listOfNotNull(exePath) + parameters, workingDirectory)
}

/** A command line to run on the target (this machine). */
class TargetedCommandLine(val commandLineList: List<String>, val workingDirectory: String?) {
  val charset: Charset get() = Charsets.UTF_8

  fun toGeneralCommandLine(): GeneralCommandLine = GeneralCommandLine().withExePath(commandLineList.first())
    .withParameters(commandLineList.drop(1)).withWorkingDirectory(workingDirectory?.let { Path.of(it) })
}

/** The environment a target command runs in; here always this machine. */
open class TargetEnvironment
