// Stand-in for the Node.js plug-in's runs: only what this project calls. A run starts the
// interpreter on this machine with the built command line (paths stay as they are).
package com.intellij.javascript.nodejs.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.openapi.project.Project
import java.io.IOException

class NodeTargetRunOptions private constructor() {
  companion object {
    /**
     * The enableDebug argument is ignored here, so the options change nothing about the run,
     * unlike the Node.js plug-in's, which use it to prepare the process for debugging.
     */
    @JvmStatic
    fun of(enableDebug: Boolean): NodeTargetRunOptions = NodeTargetRunOptions()
  }
}

class NodeTargetRun(val interpreter: NodeJsInterpreter, project: Project, consoleView: Any?, options: NodeTargetRunOptions) {
  val commandLineBuilder: TargetedCommandLineBuilder = TargetedCommandLineBuilder()

  fun requestUploadProjectRootAndGetPath(path: String): String = path

  fun path(path: String): String = path

  @Throws(ExecutionException::class)
  fun startProcessEx(): ProcessWithCmdLine {
    commandLineBuilder.exePath = interpreter.interpreterSystemDependentPath
    val commandLine = commandLineBuilder.build()
    val handler = try {
      KillableProcessHandler(commandLine.toGeneralCommandLine())
    }
    catch (e: IOException) {
      throw ExecutionException(e.message, e)
    }
    return ProcessWithCmdLine(commandLine, handler)
  }
}

class ProcessWithCmdLine(val commandLine: TargetedCommandLine, val processHandler: KillableProcessHandler) {
  val commandLinePresentation: String get() = commandLine.commandLineList.joinToString(" ")

  fun buildGeneralCommandLine(): GeneralCommandLine = commandLine.toGeneralCommandLine()
}
