// Stand-in for the notebook platform's data context: only what this project calls. The notebook
// editor is the context's editor when its document has cells; the selected cell is its selection.
package com.intellij.notebooks.visualization.context

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.editor.impl.EditorImpl

object NotebookDataContext {
  val SHOW_TEXT: DataKey<Boolean> = DataKey.create("NOTEBOOK_SHOW_TEXT")
  val NOTEBOOK_CELL_INSERT_ABOVE: DataKey<Boolean> = DataKey.create("NOTEBOOK_CELL_INSERT_ABOVE")

  fun DataContext.getNotebookEditor(): EditorImpl? =
    (getData(CommonDataKeys.EDITOR) as? EditorImpl)?.takeIf { NotebookCellLinesProvider.get(it.document) != null }

  fun DataContext.getSelectedCellInterval(): NotebookCellLines.Interval? = getNotebookEditor()?.getCellSelectionModel()?.primarySelectedCell
}
