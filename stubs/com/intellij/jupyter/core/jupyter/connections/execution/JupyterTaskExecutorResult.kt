// Stand-in for the kernel execution's results, statuses and priorities: only what this project calls.
package com.intellij.jupyter.core.jupyter.connections.execution

sealed class JupyterTaskExecutorResult {
  data object FinishedSuccessfully : JupyterTaskExecutorResult()

  data object Aborted : JupyterTaskExecutorResult()
}

enum class JupyterExecutionStatus { OK, ERROR, ABORTED }

enum class JupyterTaskPriority { LOW, NORMAL, HIGH }
