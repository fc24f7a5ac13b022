package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.notebooks.jupyter.core.jupyter.CellType

/**
 * Builds the cells of a Jupyter notebook's text: a marker line ("#%%", "#%% md" or "#%% raw", or
 * the custom header) followed by the cell's source.
 */
class JupyterNotebookCellLinesEditHelper : NotebookCellLinesEditHelper {
  override fun makeCell(source: String, cellType: CellType, customHeader: String?): String {
    val header = customHeader ?: when (cellType) {
      CellType.CODE -> "#%%"
      CellType.MARKDOWN -> "#%% md"
      CellType.RAW -> "#%% raw"
    }
    return "$header\n$source"
  }

  override fun isChangingCellTypeAllowed(): Boolean = true
}
