// Stand-in for the IDE platform's execution API: only what this project calls. A run starts at
// once; restarting stops the run's debug sessions and runs the environment again.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.concurrency.Promise

open class ExecutionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : Exception(message, cause)

interface ExecutionResult {
  val executionConsole: ExecutionConsole?
  val processHandler: ProcessHandler
}

class DefaultExecutionResult(
  override val executionConsole: ExecutionConsole?,
  override val processHandler: ProcessHandler,
  vararg val actions: AnAction,
) : ExecutionResult

interface Executor {
  val id: String
}

@Service(Service.Level.PROJECT)
class ExecutionManager(private val project: Project) {
  fun startRunProfile(environment: ExecutionEnvironment, starter: () -> Promise<RunContentDescriptor?>) {
    // The returned promise is dropped here, so nothing waits for the run or shows its content,
    // unlike the platform's manager.
    starter()
  }

  fun restartRunProfile(environment: ExecutionEnvironment) {
    XDebuggerManager.getInstance(project).debugSessions.filter { it.executionEnvironment?.runProfile === environment.runProfile }.forEach { it.stop() }
    environment.runner.execute(environment)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ExecutionManager = project.service()
  }
}

interface RunnerAndConfigurationSettings {
  val configuration: RunConfiguration
}

abstract class RunManager {
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunManager = RunManagerImpl.getInstanceImpl(project)
  }
}
