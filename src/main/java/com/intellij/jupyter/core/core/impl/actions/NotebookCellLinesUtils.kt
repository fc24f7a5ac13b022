package com.intellij.jupyter.core.core.impl.actions

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookCellLinesActionUtil {
  /** Redraws the cells at [ordinals] that exist. */
  fun updateAffectedCells(editor: EditorImpl, ordinals: List<Int>) {
    ordinals.forEach { updateCell(editor, it) }
  }

  fun updateCell(editor: EditorImpl, ordinal: Int) {
    val inlayManager = NotebookCellInlayManager.get(editor) ?: return
    inlayManager.cells.getOrNull(ordinal)?.let { inlayManager.update(listOf(it)) }
  }

  /** Moves a caret in one of the [from] cells to the same place in the matching [to] cell. */
  fun moveCarets(editor: EditorImpl, from: List<NotebookCellLines.Interval>, to: List<NotebookCellLines.Interval>) {
    val document = editor.document
    val offset = editor.caretModel.offset
    val line = document.getLineNumber(offset)
    val (source, target) = from.zip(to).firstOrNull { line in it.first.lines } ?: return
    val column = offset - document.getLineStartOffset(line)
    editor.caretModel.moveToOffset(document.getLineStartOffset(line - source.lines.first + target.lines.first) + column)
  }

  /** Puts [data] in place of the notebook data of the cells of [intervals], one by one. */
  fun setCellData(editor: EditorImpl, cellLines: NotebookCellLines, intervals: List<NotebookCellLines.Interval>, data: List<JupyterCellData>, notifyChanged: Boolean) {
    val notebook = editor.getNotebookFileOrNull()?.notebook ?: return
    for ((interval, cellData) in intervals.zip(data)) {
      notebook.cells.getOrNull(interval.ordinal)?.node?.removeAll()?.setAll<JsonNode>(cellData.node.deepCopy())
    }
    if (notifyChanged) notifyNotebookChanged(notebook)
  }
}

object NotebookCellLinesDocumentUtils {
  /**
   * Inserts [text], the text of whole cells, before the cell at [ordinal] or after the last cell, and
   * returns the inserted cells.
   */
  fun insertCells(document: Document, cellLines: NotebookCellLines, text: String, ordinal: Int, handleCaretMovement: Boolean = true): List<NotebookCellLines.Interval> {
    val before = cellLines.intervals
    when {
      ordinal < before.size -> document.insertString(document.getLineStartOffset(before[ordinal].lines.first), text + "\n")
      document.textLength == 0 -> document.insertString(0, text)
      else -> document.insertString(document.textLength, "\n" + text)
    }
    val inserted = cellLines.intervals.subList(ordinal.coerceAtMost(before.size), ordinal.coerceAtMost(before.size) + cellLines.intervals.size - before.size)
    val caretOffset = inserted.firstOrNull()?.let { document.getLineStartOffset(it.firstContentLine.coerceAtMost(it.lines.last)) }
    if (handleCaretMovement && caretOffset != null) EditorFactory.getInstance().getEditors(document).forEach { (it as EditorImpl).caretModel.moveToOffset(caretOffset) }
    return inserted
  }

  /** Removes the text of [intervals], consecutive cells, with the line break that separates them from the rest. */
  fun removeCells(document: Document, intervals: List<NotebookCellLines.Interval>, pointersFactory: NotebookIntervalPointerFactory?) {
    if (intervals.isEmpty()) return
    val start = document.getLineStartOffset(intervals.first().lines.first)
    val lastLine = intervals.last().lines.last
    if (lastLine + 1 < document.lineCount) document.deleteString(start, document.getLineStartOffset(lastLine + 1))
    else document.deleteString((start - 1).coerceAtLeast(0), document.textLength)
  }
}

object NotebookCellLinesEditorUtils {
  fun scrollTo(editor: EditorImpl, line: Int, scrollType: ScrollType) = editor.scrollingModel.scrollTo(LogicalPosition(line, 0), scrollType)
}

/**
 * Undoing or redoing a cell move puts the notebook data of the moved cells back in their order
 * before or after the move, and redraws them. Made before the upper cells' text is removed, while
 * the cells still hold their own data.
 */
class UpdateCellUndoableAction(
  private val editor: EditorImpl,
  private val upperCells: List<NotebookCellLines.Interval>,
  private val lowerCells: List<NotebookCellLines.Interval>,
) : UndoableAction {
  private val upperData = NotebookCellsContents(editor, upperCells).jupyterCells
  private val lowerData = NotebookCellsContents(editor, lowerCells).jupyterCells

  override fun undo() = update(upperData + lowerData)

  override fun redo() = update(lowerData + upperData)

  private fun update(data: List<JupyterCellData>) {
    NotebookCellLinesActionUtil.setCellData(editor, NotebookCellLines.get(editor), upperCells + lowerCells, data, true)
    NotebookCellLinesActionUtil.updateAffectedCells(editor, (upperCells + lowerCells).map { it.ordinal })
  }
}

/** An action that changes cells and redraws them. */
interface RequiresCellViewUpdate {
  fun updateAffectedCells(editor: EditorImpl, ordinals: List<Int>) = NotebookCellLinesActionUtil.updateAffectedCells(editor, ordinals)
}
