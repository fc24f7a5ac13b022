// Stand-in for the kernel execution's cell execution events: only what this project calls.
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime
import java.util.EventListener

interface CellExecutionListener : EventListener {
  fun executionSubmitted(cellPointer: NotebookIntervalPointer)

  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime)

  fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime)

  fun executionOutputCleared(cellPointer: NotebookIntervalPointer)
}
