/*
 * Logs every cell drop to the event log, recording only the kind of drop target; the notebook
 * action interface just marks actions whose uses are counted.
 */
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropEvent
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropTarget

/** A notebook action whose uses are counted. */
interface LoggableNotebookAction

object JupyterCellDragAndDropCollector {
  fun logCellDropped(event: CellDropEvent) {
    // There is no else branch, so every kind of drop target must map to a name here.
    val target = when (event.targetCell) {
      is CellDropTarget.TargetCell -> "cell"
      CellDropTarget.BelowLastCell -> "below.last.cell"
      CellDropTarget.NoCell -> "no.cell"
    }
    StandInEventLog.log("jupyter.cell.dnd", "cell.dropped", mapOf("target" to target))
  }
}
