package com.intellij.jupyter.core.core.impl.actions.move

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterCellData
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesActionUtil
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.core.impl.actions.UpdateCellUndoableAction
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.remote.RemoteNotebookCellDropHandler
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.Swap
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.safeGetCellByOrdinal
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlin.math.min

object JupyterCellMoveUtils {
  /**
   * @param sourceOrdinal the cell ordinal to move
   * @param targetOrdinal the ordinal of a cell to place the source cell relatively to
   * @return true if actually moved the cell, false otherwise
   */
  fun moveCell(editor: EditorImpl, sourceOrdinal: Int, targetOrdinal: Int, @NlsContexts.Command commandName: String = JupyterBundle.message("move.cell.command.name")): Boolean {
    // In remote development, run this on the frontend if possible
    if (IdeProductMode.isFrontend()) {
      // On the frontend the first extension that handles the move wins. With no extension
      // registered, the result is false and nothing moves locally.
      return RemoteNotebookCellDropHandler.EP_NAME.extensionList.any { it.moveCell(editor, sourceOrdinal, targetOrdinal) }
    }

    return moveCellImpl(editor, sourceOrdinal, targetOrdinal, commandName)
  }

  private fun moveCellImpl(editor: EditorImpl, sourceOrdinal: Int, targetOrdinal: Int, @NlsContexts.Command commandName: String): Boolean {
    val cellLines = NotebookCellLines.get(editor)
    // Out-of-range ordinals are rejected before any write command starts.
    if (sourceOrdinal !in cellLines.intervals.indices) return false
    if (targetOrdinal !in cellLines.intervals.indices) return false

    if (sourceOrdinal == targetOrdinal) return false

    val cellsToMove: List<NotebookCellLines.Interval>
    val moveDirection: ActionDestination
    if (sourceOrdinal < targetOrdinal) {
      // collect from source +1 to target included
      cellsToMove = (sourceOrdinal + 1..targetOrdinal).mapNotNull { editor.safeGetCellByOrdinal(it) }
      // For source 2 and target 5, cells 3..5 move up by one and cell 2 lands at ordinal 5.
      moveDirection = ActionDestination.UP
    } else {
      // collect from target to source -1 included
      cellsToMove = (targetOrdinal until sourceOrdinal).mapNotNull { editor.safeGetCellByOrdinal(it) }
      // For source 5 and target 2, cells 2..4 move down by one and cell 5 lands at ordinal 2.
      moveDirection = ActionDestination.DOWN
    }

    // Cells that cannot be resolved are dropped. With none left there is nothing to shift.
    if (cellsToMove.isEmpty()) return false

    // A single named command groups insert, delete and data restore into one undoable step.
    WriteCommandAction.writeCommandAction(editor.project)
      .withName(commandName)
      .run {
        shiftCells(editor, cellLines, cellsToMove, moveDirection)
        NotebookCellLinesActionUtil.updateAffectedCells(editor, cellsToMove.map { it.ordinal })
      }

    return true
  }

  @RequiresWriteLock
  private fun shiftCells(editor: EditorImpl, cellLines: NotebookCellLines, shiftingCells: List<NotebookCellLines.Interval>, direction: ActionDestination) {
    val document = editor.document
    val pointersFactory = NotebookIntervalPointerFactory.getOrNull(editor)

    val upperMovingLines: List<NotebookCellLines.Interval>
    val lowerMovingLines: List<NotebookCellLines.Interval>
    when (direction) {
      ActionDestination.UP -> {
        // If the neighbouring cell does not exist, the document is left untouched.
        val movingDownCell = cellLines.intervals.getOrNull(shiftingCells.first().ordinal - 1) ?: return
        upperMovingLines = listOf(movingDownCell)
        lowerMovingLines = shiftingCells
      }
      ActionDestination.DOWN -> {
        val movingUpCell = cellLines.intervals.getOrNull(shiftingCells.last().ordinal + 1) ?: return
        upperMovingLines = shiftingCells
        lowerMovingLines = listOf(movingUpCell)
      }
    }

    val inlayManager = NotebookCellInlayManager.get(editor)

    // first ordinal affected by the move
    val firstMovedOrdinal = min(upperMovingLines.first().ordinal, lowerMovingLines.first().ordinal)

    // View states are read before any document change so they can be reapplied at the new
    // ordinals.
    val upperCellViewStates = getCellViewStates(inlayManager, upperMovingLines)
    val lowerCellViewStates = getCellViewStates(inlayManager, lowerMovingLines)

    // the move operation is decomposed to:
    // 1. copy the first array of cells to just after the second array of cells
    // 2. delete the first array of cells
    // additionally,
    // 3. shift cell data back to correct the editor visualisation after moving
    // 4. update changed ordinal intervals to keep all the accessories like outputs and evaluation counters at the same position

    // 1. copy cells
    val movingDownContent = NotebookCellsContents(editor, upperMovingLines)
    // This holds the data of the upper cells, which is restored after the lower block in step 3.
    val movingUpData = movingDownContent.jupyterCells
    val movingDownData = NotebookCellsContents(editor, lowerMovingLines).jupyterCells
    val cellLineHelper = NotebookCellLinesEditHelper.getOrNull(editor)
    // The copy is inserted right after the last lower cell, so the later removal of the upper
    // cells shifts it into place.
    val insertOrdinal = lowerMovingLines.last().ordinal + 1
    // Without an edit helper, the raw text of the upper cells is inserted as is.
    val contentToInsert = cellLineHelper?.makeInsertedCells(movingDownContent, insertOrdinal) ?: movingDownContent.rawText
    val newEntities = NotebookCellLinesDocumentUtils.insertCells(document, cellLines, contentToInsert, insertOrdinal, handleCaretMovement = false)

    // in case if anything fails, undo will allow to restore everything
    val project = editor.project!!
    UndoManager.getInstance(project).undoableActionPerformed(UpdateCellUndoableAction(editor, upperMovingLines, lowerMovingLines))
    // update pointer to point to new lines of cells
    pointersFactory?.modifyPointers(upperMovingLines.zip(newEntities).map { Swap(it.first.ordinal, it.second.ordinal) })

    // move caret to the new cells
    NotebookCellLinesActionUtil.moveCarets(editor, upperMovingLines, newEntities)

    // 2. delete cells
    NotebookCellLinesDocumentUtils.removeCells(document, upperMovingLines, pointersFactory)

    // 3. correct data
    restoreCellData(editor, movingDownData, firstMovedOrdinal)
    restoreCellData(editor, movingUpData, firstMovedOrdinal + lowerMovingLines.size)
    // Both blocks together fill the same ordinal range before and after the move, so the old
    // ordinals now cover the moved cells.
    upperMovingLines.forEach { NotebookCellLinesActionUtil.updateCell(editor, it.ordinal) }
    lowerMovingLines.forEach { NotebookCellLinesActionUtil.updateCell(editor, it.ordinal) }

    // put back only actual info about the view state
    restoreCellViewStates(inlayManager, lowerCellViewStates, firstMovedOrdinal)
    restoreCellViewStates(inlayManager, upperCellViewStates, firstMovedOrdinal + lowerMovingLines.size)

    // 4. fix anchor points
    val activeCell = editor.getCellSelectionModel()?.primarySelectedCell
    // With no selected cell, no scrolling happens.
    val anchorCell = activeCell?.lines ?: return

    NotebookCellLinesEditorUtils.scrollTo(editor, anchorCell.first, ScrollType.MAKE_VISIBLE)
  }

  private fun restoreCellData(
    editor: EditorImpl,
    cellData: List<JupyterCellData>,
    startOrdinal: Int,
  ) {
    if (cellData.isEmpty()) return
    val cellLines = NotebookCellLines.get(editor)
    val interval = (startOrdinal until startOrdinal + cellData.size).mapNotNull {
      cellLines.intervals.getOrNull(it)
    }
    // If fewer intervals exist than data entries, nothing is restored, so data never lands on the
    // wrong cells.
    if (interval.size != cellData.size) return
    NotebookCellLinesActionUtil.setCellData(editor, cellLines, interval, cellData, true)
  }

  private fun getCellViewStates(inlayManager: NotebookCellInlayManager?, cells: List<NotebookCellLines.Interval>): List<CellViewState> = cells.map {
    val editorCell = inlayManager?.getCell(it.ordinal) ?: return@map CellViewState.EMPTY
    val outputStates = editorCell.outputs.outputs.get().map { it.size.get().collapsed }
    // in case if size changer is not initialized yet, check the view state
    val alternativeStates = editorCell.view?.outputs?.outputs?.map { it.collapsed } ?: emptyList()
    // backups if size changer is not initialized in the view (for example, the view is not initialized yet)
    val collapsedOutputStates = outputStates.ifEmpty { alternativeStates }
    CellViewState(collapsedOutputStates, editorCell.executionStatus.get())
  }

  private fun restoreCellViewStates(inlayManager: NotebookCellInlayManager?, cellStates: List<CellViewState>, startOrdinal: Int) {
    // States are applied by position from startOrdinal. Ordinals without an inlay cell are
    // skipped.
    cellStates.forEachIndexed { i, state ->
      val editorCell = inlayManager?.getCell(startOrdinal + i) ?: return@forEachIndexed
      // fix current collapsed state of each output
      state.collapsedOutputs.forEachIndexed { outputIndex, collapsed ->
        val output = editorCell.outputs.outputs.get().getOrNull(outputIndex)
        // The copy keeps every other size field and changes only the collapsed flag.
        output?.size?.let { it.set(it.get().copy(collapsed = collapsed)) }
        // The view is updated as well, so the flag shows even when the size model has no entry for
        // this output.
        editorCell.view?.outputs?.outputs?.getOrNull(outputIndex)?.collapsed = collapsed
      }
      // fix execution status
      editorCell.executionStatus.set(state.executionStatus)
    }
  }

  private data class CellViewState(val collapsedOutputs: List<Boolean>, val executionStatus: EditorCell.ExecutionStatus) {
    companion object {
      /**
       * Used when no inlay cell exists. Restoring it changes no outputs but resets the execution
       * status to its default.
       */
      val EMPTY = CellViewState(emptyList(), EditorCell.ExecutionStatus())
    }
  }

}
