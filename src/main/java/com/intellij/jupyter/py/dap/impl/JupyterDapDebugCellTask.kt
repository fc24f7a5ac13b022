/*
 * Executes a debugged cell as a kernel task. It looks up the code file stored for the cell, asks
 * the kernel to exec that file, and then passes all the printed text to every callback at once.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapExecutedCellStore
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a registered cell in the kernel under its debugger: the kernel runs the cell's code file, so
 * the debugger's breakpoints in that file stop it. What it prints goes to the callbacks; a kernel
 * error is thrown.
 */
internal class JupyterDapDebugCellTask(
  project: Project,
  virtualFile: BackedNotebookVirtualFile,
  private val cellRangePointer: NotebookIntervalPointer,
  private val outputCallbacks: List<JupyterExecutionCallback>,
) : JupyterExecutionTask(virtualFile, project), JupyterCellTask {
  override val cellPointer: NotebookIntervalPointer get() = cellRangePointer

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    // Backslashes are doubled so that a Windows path survives inside the quoted Python string, for
    // example C:\t\a.py becomes C:\\t\\a.py. A cell with no stored code file aborts the task.
    val path = JupyterPyDapExecutedCellStore.getForFile(notebookVirtualFile).codePath(cellRangePointer)?.toString()?.replace("\\", "\\\\")
               ?: return JupyterTaskExecutorResult.Aborted
    // Compiling with the file's path as its name makes the kernel's frames point at that file,
    // where the debugger's breakpoints are set. Passing globals() runs the code in the notebook's
    // own namespace.
    val code = "exec(compile(open('$path').read(), '$path', 'exec'), globals())"
    val output = JupyterExecutionManager.getInstanceOrCreate(project!!, notebookVirtualFile).submitCodeAndWaitOutputText(code, JupyterTaskPriority.HIGH).getOrThrow()
    outputCallbacks.forEach { it.onOutput(output) }
    return JupyterTaskExecutorResult.FinishedSuccessfully
  }
}
