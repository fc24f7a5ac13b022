package com.intellij.dataspell.jupyter.sql.common

import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

/** Kernel code. */
data class Code(val code: String)

/** Writes the kernel code that SQL cells run. */
interface SqlCellsCodeGenerator {
  /** Runs [sql] over the data frames in the kernel and stores the result in [variableName]. */
  fun generateSqlToDataFrame(sql: String, variableName: String): Code

  /** Loads a query's result, as CSV text, into [variableName]. */
  fun generateDataFrameFromCsv(csv: String, variableName: String): Code

  /** Raises [message] as an error in the kernel; with [canOmitTrace], without the chained cause. */
  fun raiseException(message: String, canOmitTrace: Boolean): Code

  companion object {
    /** Notebooks run SQL cells through Python: pandas and DuckDB. */
    fun getGenerator(notebook: JupyterNotebook): SqlCellsCodeGenerator = PythonSqlCellsCodeGenerator
  }
}

private object PythonSqlCellsCodeGenerator : SqlCellsCodeGenerator {
  /** A JSON string is also a Python string literal. */
  private fun literal(text: String): String = jackson.writeValueAsString(text)

  override fun generateSqlToDataFrame(sql: String, variableName: String) =
    Code("import duckdb\n$variableName = duckdb.sql(${literal(sql)}).df()\n$variableName")

  override fun generateDataFrameFromCsv(csv: String, variableName: String) =
    Code("import io\nimport pandas as pd\n$variableName = pd.read_csv(io.StringIO(${literal(csv)}))\n$variableName")

  override fun raiseException(message: String, canOmitTrace: Boolean) =
    Code("raise Exception(${literal(message)})" + if (canOmitTrace) " from None" else "")
}
