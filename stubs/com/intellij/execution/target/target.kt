// Stand-in for the IDE platform's run targets: only what this project calls. The only target is
// this machine: its environment runs command lines here.
package com.intellij.execution.target

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.projectRoots.SdkAdditionalData
import java.nio.charset.Charset
import java.nio.file.Path

abstract class TargetEnvironmentConfiguration

/** A configuration that the IDE keeps (SSH, Docker, ...). */
interface PersistentTargetEnvironmentConfiguration

interface TargetBasedSdkAdditionalData : SdkAdditionalData {
  val targetEnvironmentConfiguration: TargetEnvironmentConfiguration?
}

interface TargetProgressIndicator

class TargetProgressIndicatorAdapter(val indicator: ProgressIndicator) : TargetProgressIndicator

interface TargetEnvironmentRequest {
  val configuration: TargetEnvironmentConfiguration?
  val localPortBindings: MutableSet<Any>
  val targetPortBindings: MutableSet<Any>
  val uploadVolumes: MutableSet<Any>
  val downloadVolumes: MutableSet<Any>

  fun duplicate(): TargetEnvironmentRequest

  fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment
}

class TargetedCommandLineBuilder() {
  constructor(request: TargetEnvironmentRequest) : this()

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

  override fun toString(): String = commandLineList.joinToString(" ")
}

/** The environment a target command runs in; here always this machine. */
open class TargetEnvironment {
  open fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process = commandLine.toGeneralCommandLine().createProcess()

  open fun shutdown() {}
}
