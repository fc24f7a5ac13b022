// Stand-in for the kernel execution's code task: only what this project calls. Runs the code it was
// given for the cell in the notebook's kernel and prints what the run printed; a failed run prints
// its error and reports the task aborted.
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

class JupyterKernelCellTask(
  override val cellPointer: NotebookIntervalPointer,
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project?,
  val code: String,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    val cell = "cell ${cellPointer.get()?.ordinal} of ${notebookVirtualFile.file.name}"
    return runCatching { JupyterExecutionManager.getInstanceOrCreate(project!!, notebookVirtualFile).execute(code) }.fold(
      { println("[kernel] $cell:\n$it"); JupyterTaskExecutorResult.FinishedSuccessfully },
      { println("[kernel] $cell failed:\n${it.message}"); JupyterTaskExecutorResult.Aborted })
  }
}
