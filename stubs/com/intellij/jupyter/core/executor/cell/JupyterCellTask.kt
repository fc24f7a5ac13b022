// Stand-in for the kernel execution's cell task: only what this project calls.
package com.intellij.jupyter.core.executor.cell

import com.intellij.notebooks.visualization.NotebookIntervalPointer

interface JupyterCellTask {
  val cellPointer: NotebookIntervalPointer
}
