/*
 * Rewrites SQL cells between their stored form and their in-editor form. After load, each code
 * cell whose source starts with %%sql becomes an SQL-type cell and loses its first line. Before
 * save, each SQL-type cell in the copy becomes a code cell again, with %%sql prepended. Load needs
 * both isEnabled and shouldLoadAsNativeSqlCells; save checks only isEnabled.
 */
package com.intellij.dataspell.jupyter.sql.common.converter

import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

internal class JupyterNotebookSqlConverter : JupyterNotebookConverter {
  override fun convertAfterLoading(notebook: JupyterNotebook) {
    val sqlConfiguration = SqlCellConfiguration.getConfiguration(notebook)
    if (!sqlConfiguration.isEnabled) return
    if (!sqlConfiguration.shouldLoadAsNativeSqlCells(notebook)) return

    notebook.computeCells().forEach { cell ->
      if (cell.cellTypeProvider.jupyterCellType != JupyterCellType.CODE) return@forEach
      // startsWith is case-sensitive and checks the very first character, so a cell with leading
      // whitespace or '%%SQL' stays a code cell.
      if (!cell.source.startsWith("%%sql")) return@forEach

      cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.SQL)
      // This drops the whole first line. For example, '%%sql x\nSELECT 1' becomes 'SELECT 1', and
      // a source with no newline becomes empty.
      cell.source = cell.source.split("\n").drop(1).joinToString("\n")
    }
  }

  override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
    val sqlConfiguration = SqlCellConfiguration.getConfiguration(notebookCopy)
    if (!sqlConfiguration.isEnabled) return

    notebookCopy.computeCells().forEach{ cell ->
      if (cell.cellTypeProvider.jupyterCellType != JupyterCellType.SQL) return@forEach

      cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellType.CODE)
      // This is the inverse of the load step: 'SELECT 1' is saved as '%%sql\nSELECT 1'.
      cell.source = "%%sql\n" + cell.source
    }
  }
}
