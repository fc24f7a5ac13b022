// Stand-in for the Python plug-in's run configurations and their states: only what this project
// calls. A state's run starts no interpreter (under the DAP debugger the adapter starts the
// program): it gives a process handler and a console that prints its text.
package com.jetbrains.python.run

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.TextConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.run.target.HelpersAwareTargetEnvironmentRequest
import java.io.File

class PythonRunConfiguration(project: Project, factory: ConfigurationFactory) : AbstractPythonRunConfiguration<PythonRunConfiguration>(project, factory) {
  var scriptName: String = ""
  var scriptParameters: String = ""
  var isModuleMode: Boolean = false
  private var emulateTerminal = false

  fun emulateTerminal(): Boolean = emulateTerminal

  fun setEmulateTerminal(emulate: Boolean) {
    emulateTerminal = emulate
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = PythonCommandLineState(this, environment)
}

/** A process handler without a process: it ends when it is destroyed. */
class SimpleProcessHandler : ProcessHandler() {
  override fun destroyProcess() = notifyProcessTerminated()
}

open class PythonCommandLineState(val config: AbstractPythonRunConfiguration<*>, val environment: ExecutionEnvironment) : RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val handler = SimpleProcessHandler()
    return DefaultExecutionResult(createAndAttachConsoleInEDT(config.project, handler, executor), handler)
  }

  protected fun createAndAttachConsoleInEDT(project: Project, handler: ProcessHandler, executor: Executor): ExecutionConsole = TextConsole(handler)

  protected fun createActions(console: ExecutionConsole, handler: ProcessHandler): Array<AnAction> = emptyArray()

  companion object {
    /** PYTHONPATH: the project's content root. */
    @JvmStatic
    fun buildPythonPath(config: AbstractPythonRunConfiguration<*>, isDebug: Boolean): Map<String, String> {
      // Only this one entry is given and isDebug is not read, whereas the plug-in's version
      // gathers content and source roots as the configuration's settings ask.
      val root = (config.project as? ProjectImpl)?.contentRoot?.toString() ?: config.project.basePath
      return if (root == null) emptyMap() else mapOf("PYTHONPATH" to root)
    }

    @JvmStatic
    fun addCommonAndVirtualEnvVariables(project: Project, config: AbstractPythonRunConfiguration<*>, envs: MutableMap<String, String>, addPyCharmHosted: Boolean) {
      envs["PYTHONUNBUFFERED"] = "1"
      if (addPyCharmHosted) envs["PYCHARM_HOSTED"] = "1"
      config.sdk?.homePath?.let { File(it).parentFile?.parentFile }?.takeIf { File(it, "pyvenv.cfg").exists() }?.let { envs["VIRTUAL_ENV"] = it.path }
    }

    @JvmStatic
    fun shouldAddPyCharmHosted(sdk: Sdk): Boolean = true
  }
}

/** Prepares a launch before the interpreter starts (the Python plug-in's extension point). */
interface PyLaunchPreparer {
  suspend fun prepare(environment: ExecutionEnvironment)

  companion object {
    private val EP_NAME = ExtensionPointName<PyLaunchPreparer>("Pythonid.pyLaunchPreparer")

    suspend fun prepareAll(environment: ExecutionEnvironment) = EP_NAME.extensionList.forEach { it.prepare(environment) }
  }
}

object PythonInterpreterTargetEnvironmentFactory {
  @JvmStatic
  fun findPythonTargetInterpreter(sdk: Sdk, project: Project): HelpersAwareTargetEnvironmentRequest =
    throw ExecutionException("Run targets are not available here")
}
