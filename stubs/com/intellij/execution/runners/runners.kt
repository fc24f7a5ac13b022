// Stand-in for the IDE platform's program runners: only what this project calls.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

interface RunnerSettings

interface ProgramRunner<Settings : RunnerSettings> {
  fun getRunnerId(): String
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment)

  fun interface Callback {
    fun processStarted(descriptor: RunContentDescriptor?)
  }

  companion object {
    @JvmField
    val PROGRAM_RUNNER_EP: ExtensionPointName<ProgramRunner<*>> = ExtensionPointName("com.intellij.programRunner")
  }
}

/** Copies an environment with another runner; user data stays with the original. */
class ExecutionEnvironmentBuilder(private val environment: ExecutionEnvironment) {
  private var runner: ProgramRunner<*> = environment.runner
  private var dataContext: DataContext? = environment.dataContext
  private var executionId: Long = environment.executionId
  private var modulePath: String? = environment.modulePath

  fun runner(runner: ProgramRunner<*>) = apply { this.runner = runner }
  fun dataContext(dataContext: DataContext?) = apply { this.dataContext = dataContext }
  fun executionId(executionId: Long) = apply { this.executionId = executionId }
  fun modulePath(modulePath: String) = apply { this.modulePath = modulePath }

  /**
   * The copy takes the original's executor, run profile and project, but no runner settings or
   * content to reuse, which the platform's builder carries over as well.
   */
  fun build(callback: ProgramRunner.Callback? = null): ExecutionEnvironment =
    ExecutionEnvironment(environment.executor, runner, environment.runProfile, environment.project).also {
      it.myDataContext = dataContext
      it.myExecutionId = executionId
      it.myModulePath = modulePath
      it.myCallback = callback
    }
}
