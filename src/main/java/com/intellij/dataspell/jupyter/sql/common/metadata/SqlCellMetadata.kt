/*
 * Metadata model for an SQL cell, serialized by Jackson under the SqlCellData key of the cell's
 * metadata. dataSourceName is written as data_source_name. NON_NULL omits null fields, so an
 * instance with both fields null serializes to an empty object.
 */
package com.intellij.dataspell.jupyter.sql.common.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("dataSourceName", "variableName")
internal data class SqlCellMetadata(
  @JsonProperty("data_source_name")
  val dataSourceName: String? = null,
  @JsonProperty("variableName")
  val variableName: String? = null,
) {
  companion object {
    /**
     * The default name is the configuration's bare prefix. On the disabled default configuration,
     * reading variablePrefix throws NotImplementedError.
     */
    fun getDefaultVariableName(notebook: JupyterNotebook) = SqlCellConfiguration.getConfiguration(notebook).variablePrefix
    const val keySqlCellMetadata = "SqlCellData"
  }
}
