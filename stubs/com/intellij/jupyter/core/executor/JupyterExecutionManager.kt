// Stand-in for the kernel execution's manager of a notebook: only what this project calls. Every
// notebook here has one, connected to the notebook's kernel (PythonKernelSession, whose process
// starts with the first code and ends with the project). Code goes to the session, the kernel unless
// another was set (a test that plays one); without one, the code is printed and fails. Tasks run as
// they are submitted; priorities are not kept apart.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.PythonKernelSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

class JupyterExecutionManager private constructor(val project: Project, val notebookFile: BackedNotebookVirtualFile) {
  @Volatile
  var session: JupyterNotebookSession? = PythonKernelSession(project, notebookFile).also { Disposer.register(project, it) }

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
      managers.computeIfAbsent(project to notebookFile) { key ->
        JupyterExecutionManager(project, notebookFile).also { Disposer.register(project, Disposable { managers.remove(key) }) }
      }

    /** Every notebook here is connected to its kernel. */
    fun getInstanceIfExists(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterExecutionManager? = getInstanceOrCreate(project, notebookFile)

    fun hasSession(project: Project, notebookFile: BackedNotebookVirtualFile): Boolean = getInstanceOrCreate(project, notebookFile).session != null
  }
}

/** What [code] printed, or its error; a cancellation is not a result. */
suspend fun JupyterExecutionManager.submitCodeAndWaitOutputText(code: String, priority: JupyterTaskPriority): Result<String> =
  runCatching { execute(code) }.onFailure { if (it is CancellationException) throw it }

/** Runs [code] without showing it in the notebook; an error or a timeout is dropped. */
suspend fun JupyterExecutionManager.submitSilentTask(code: String, priority: JupyterTaskPriority, timeout: Duration, afterMessage: String) {
  runCatching { withTimeout(timeout) { execute(code) } }
}
