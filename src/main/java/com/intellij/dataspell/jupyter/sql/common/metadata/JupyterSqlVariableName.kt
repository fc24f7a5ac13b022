/*
 * Exposes a cell's SQL result variable name as a JupyterCellVariableProperty stored in that cell's
 * SQL metadata. A read returns null when the cell has no metadata. A write creates default
 * metadata if needed, then notifies that the notebook changed. Validation, the default name and
 * the unique-name prefix all come from the notebook's SqlCellConfiguration.
 */
package com.intellij.dataspell.jupyter.sql.common.metadata

import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.jupyter.core.jupyter.cellvariable.JupyterCellUniqueNameGenerator
import com.intellij.jupyter.core.jupyter.cellvariable.JupyterCellVariableProperty
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.notifyNotebookChanged
import com.intellij.openapi.project.Project

internal class JupyterSqlVariableName(private val notebook: JupyterNotebook, private val cell: JupyterCell) :
  JupyterCellVariableProperty {
  override fun get(): String? {
    val sqlMetadata = cell.getSqlMetadata()

    return sqlMetadata?.variableName
  }

  override fun set(value: String) {
    // copy keeps the existing dataSourceName and replaces only variableName.
    cell.setSqlMetadata(cell.getSqlMetadataOrDefault().copy(variableName = value))

    notifyNotebookChanged(notebook)
  }

  override fun default(): String = SqlCellMetadata.getDefaultVariableName(notebook)

  override fun isValid(value: String, project: Project?): Boolean = SqlCellConfiguration.getConfiguration(notebook).isValidVariableName(value, project)

  companion object {
    // Uses the configuration's prefix and reads existing names from each cell's metadata, so a
    // cell without SQL metadata contributes no name.
    fun getNameGenerator(notebook: JupyterNotebook): JupyterCellUniqueNameGenerator = JupyterCellUniqueNameGenerator(SqlCellConfiguration.getConfiguration(notebook).variablePrefix) { it.getSqlMetadata()?.variableName }
  }
}
