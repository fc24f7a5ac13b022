package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.context.NotebookDataContext.getNotebookEditor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction

/**
 * Inserts the cell text [contents] as the cell at [targetCellOrdinal] (after the last cell when the
 * ordinal is the cell count) in one undoable command, then hands the new cell to [onCellInserted].
 */
internal fun addNewCell(contents: String, targetCellOrdinal: Int, event: AnActionEvent, onCellInserted: (NotebookCellLines.Interval) -> Unit) {
  val editor = event.dataContext.getNotebookEditor() ?: return
  val cellLines = NotebookCellLines.get(editor)
  var inserted = emptyList<NotebookCellLines.Interval>()
  WriteCommandAction.writeCommandAction(editor.project).withName(JupyterBundle.message("insert.cell.command.name")).run {
    inserted = NotebookCellLinesDocumentUtils.insertCells(editor.document, cellLines, contents, targetCellOrdinal)
  }
  inserted.firstOrNull()?.let(onCellInserted)
}
