/*
 * Turns one editor's cell drag-and-drop events into cell moves. install attaches at most one
 * handler per editor, keeps it in the editor's user data and disposes it with the editor; the
 * message bus connection is bound to the handler, so disposal also ends the subscription. A drop
 * on a cell or below the last cell moves the source cell and is then logged, while a drop on no
 * cell is ignored.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.impl.actions.move.JupyterCellMoveUtils
import com.intellij.jupyter.core.fus.JupyterCellDragAndDropCollector
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropEvent
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropNotifier
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropTarget
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropTarget.BelowLastCell
import com.intellij.notebooks.visualization.ui.cellsDnD.CellDropTarget.NoCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key

class NotebookCellDropHandler(private val editor: EditorImpl) : Disposable.Default, RequiresCellViewUpdate {
  init {
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(CellDropNotifier.getTopicForEditor(editor), object : CellDropNotifier {
        override fun cellDropped(event: CellDropEvent) {
          when (event.targetCell) {
            is CellDropTarget.TargetCell -> {
              handleCellDrop(event)
            }
            is BelowLastCell -> {
              handleDropAfterLastCell(event)
            }
            is NoCell -> return
          }
          // Reached for both target kinds even when handleCellDrop returned early; only the NoCell
          // branch returns before logging.
          JupyterCellDragAndDropCollector.logCellDropped(event)
        }
      })
  }

  private fun handleCellDrop(event: CellDropEvent) {
    val sourceOrdinal = event.sourceCell.interval.ordinal
    val targetCell = (event.targetCell as? CellDropTarget.TargetCell)?.cell ?: return
    val targetOrdinal = targetCell.interval?.ordinal ?: return
    // Example: source 1 dropped on target 4 gives 3, while source 5 dropped on target 2 gives 2.
    val finalOrdinal = if (sourceOrdinal < targetOrdinal) targetOrdinal - 1 else targetOrdinal
    JupyterCellMoveUtils.moveCell(editor, sourceOrdinal, finalOrdinal)
  }

  private fun handleDropAfterLastCell(event: CellDropEvent) {
    // With 5 cells this is 4, so the source cell is moved to the last position.
    val lastCellOrdinal = NotebookCellLines.get(editor).intervals.lastIndex
    JupyterCellMoveUtils.moveCell(editor, event.sourceCell.interval.ordinal, lastCellOrdinal)
  }

  companion object : RequiresCellViewUpdate {
    private val JUPYTER_CELL_DROP_HANDLER_KEY = Key.create<NotebookCellDropHandler>("JUPYTER_CELL_DROP_HANDLER_KEY")

    fun install(editor: EditorImpl) {
      // Repeated calls for the same editor keep the first handler.
      if (editor.getUserData(JUPYTER_CELL_DROP_HANDLER_KEY) != null) return

      val handler = NotebookCellDropHandler(editor)
      editor.putUserData(JUPYTER_CELL_DROP_HANDLER_KEY, handler)
      EditorUtil.disposeWithEditor(editor, handler)
    }
  }
}
