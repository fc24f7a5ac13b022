/*
 * Extension functions that read, write and test SQL metadata on a Jupyter cell. They convert
 * between SqlCellMetadata and the JSON node stored under its metadata key, using the shared
 * jackson mapper in both directions.
 */
@file:JvmName("SqlCellMetadataKt")

package com.intellij.dataspell.jupyter.sql.common.metadata

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal fun JupyterCell.getSqlMetadata(): SqlCellMetadata? =
  jackson.treeToValue(getMetadata(SqlCellMetadata.keySqlCellMetadata), SqlCellMetadata::class.java)

internal fun JupyterCell.setSqlMetadata(value: SqlCellMetadata?) {
  // Passing null removes the metadata entry instead of storing an empty object.
  if (value == null) {
    removeMetadata(SqlCellMetadata.keySqlCellMetadata)
  }
  else {
    val node: JsonNode = jackson.valueToTree<JsonNode>(value)
    setMetadata(SqlCellMetadata.keySqlCellMetadata, node)
  }
}

/**
 * Falls back to an instance with both fields null; if the setter stored it, it would become an
 * empty object.
 */
internal fun JupyterCell.getSqlMetadataOrDefault(): SqlCellMetadata =
  getSqlMetadata() ?: SqlCellMetadata()

/**
 * True only when the configuration allows data frames as sources, the cell is SQL type, metadata
 * exists, and it has no data source name. For example, metadata holding only variableName 'df'
 * qualifies, but a cell with no metadata at all does not.
 */
internal fun JupyterCell.isDataFrameSQLCell(notebook: JupyterNotebook) =
  SqlCellConfiguration.getConfiguration(notebook).allowDataFrameAsDataSource() && cellTypeProvider.jupyterCellType == JupyterCellType.SQL && getSqlMetadata() != null && getSqlMetadata()?.dataSourceName == null
