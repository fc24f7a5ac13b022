package com.intellij.jupyter.core.core.impl.actions

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.TextRange

/**
 * The notebook data of one cell apart from its text: type, metadata, outputs and execution count.
 */
class JupyterCellData(val node: ObjectNode)

/**
 * The cells of [intervals] as they stand in the editor: their text, from the first line of the first
 * cell to the end of the last one, and their notebook data.
 */
class NotebookCellsContents(editor: EditorImpl, intervals: List<NotebookCellLines.Interval>) {
  val rawText: String = if (intervals.isEmpty()) "" else editor.document.let {
    it.getText(TextRange(it.getLineStartOffset(intervals.first().lines.first), it.getLineEndOffset(intervals.last().lines.last)))
  }

  val jupyterCells: List<JupyterCellData> = editor.getNotebookFileOrNull()?.notebook?.let { notebook ->
    intervals.mapNotNull { notebook.cells.getOrNull(it.ordinal)?.node?.deepCopy()?.let(::JupyterCellData) }
  }.orEmpty()
}
