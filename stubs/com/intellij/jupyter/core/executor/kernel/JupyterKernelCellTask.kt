// Stand-in for the kernel execution's code task: only what this project calls. There is no kernel
// here: the task prints the code it was given for the cell and reports it aborted.
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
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
    println("[kernel] no kernel to run cell ${cellPointer.get()?.ordinal} of ${notebookVirtualFile.file.name}:\n$code")
    return JupyterTaskExecutorResult.Aborted
  }
}
