// Stand-in for the kernel execution's manager of a notebook: only what this project calls. Code goes
// to the notebook's session (the kernel), when one was set; without one, the code is printed and
// fails. Tasks run as they are submitted; priorities are not kept apart.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

class JupyterExecutionManager private constructor(val project: Project, val notebookFile: BackedNotebookVirtualFile) {
  @Volatile
  var session: JupyterNotebookSession? = null

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun submitTask(task: JupyterExecutionTask): Deferred<JupyterTaskExecutorResult> = scope.async { task.doExecuteTask(this) }

  /** Runs [code] in the kernel and gives what it printed. */
  suspend fun execute(code: String): String =
    session?.execute(code) ?: throw IllegalStateException("No kernel for ${notebookFile.file.name}").also {
      println("[kernel] no kernel to run code of ${notebookFile.file.name}:\n$code")
    }

  companion object {
    private val managers = ConcurrentHashMap<Pair<Project, BackedNotebookVirtualFile>, JupyterExecutionManager>()

    fun getInstanceOrCreate(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterExecutionManager =
      managers.computeIfAbsent(project to notebookFile) { JupyterExecutionManager(project, notebookFile) }

    fun getInstanceIfExists(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterExecutionManager? = managers[project to notebookFile]

    fun hasSession(project: Project, notebookFile: BackedNotebookVirtualFile): Boolean = managers[project to notebookFile]?.session != null
  }
}

suspend fun JupyterExecutionManager.submitCodeAndWaitOutputText(code: String, priority: JupyterTaskPriority): Result<String> =
  runCatching { execute(code) }

/** Runs [code] without showing it in the notebook; an error or a timeout is dropped. */
suspend fun JupyterExecutionManager.submitSilentTask(code: String, priority: JupyterTaskPriority, timeout: Duration, afterMessage: String) {
  runCatching { withTimeout(timeout) { execute(code) } }
}
