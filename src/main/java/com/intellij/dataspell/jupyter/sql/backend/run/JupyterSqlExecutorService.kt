/*
 * Runs a SQL cell's query on a database over JDBC and turns the result into kernel code for the
 * notebook. The query runs on the IO dispatcher. Column labels and rows go through the notebook's
 * configured data extractor, and its text becomes code that loads a data frame into the task's
 * variable. A SQL failure becomes code that raises the error in the kernel.
 */
package com.intellij.dataspell.jupyter.sql.backend.run

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.dataspell.jupyter.sql.common.Code
import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.dataspell.jupyter.sql.common.SqlCellsCodeGenerator
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.sql.DriverManager
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class JupyterSqlExecutorService(private val project: Project) {
  /**
   * Runs [sql] on [dataSource] and returns the kernel code that loads the result, as the notebook's
   * SQL configuration extracts it, into the task's variable. A failing query gives code that raises
   * its error in the kernel.
   */
  suspend fun processSqlRequest(
    dataSource: LocalDataSource,
    sql: String,
    data: JupyterDBSqlTaskData,
    notebookFile: BackedNotebookVirtualFile,
    config: JupyterSqlDataConsumerConfig,
  ): Code? {
    val notebook = notebookFile.notebook
    val generator = SqlCellsCodeGenerator.getGenerator(notebook)
    val extractor = SqlCellConfiguration.getConfiguration(notebook).getDataExtractor(data.dataSource, project)
    val result = try {
      withContext(Dispatchers.IO) {
        DriverManager.getConnection(dataSource.url, dataSource.username, null).use { connection ->
          connection.createStatement().use { statement ->
            statement.maxRows = config.maxRows
            statement.executeQuery(sql).use { rows ->
              val columns = (1..rows.metaData.columnCount).map { rows.metaData.getColumnLabel(it) }
              // Each row becomes a list of its values in column order. JDBC columns are 1-based,
              // hence it + 1.
              val values = buildList { while (rows.next()) add(columns.indices.map { rows.getObject(it + 1) }) }
              extractor.extract(columns, values)
            }
          }
        }
      }
    }
    catch (e: SQLException) {
      // Only SQLException is turned into kernel code, and other exceptions propagate. Passing
      // false keeps the chained cause in the raised error.
      return generator.raiseException(e.message ?: e.toString(), false)
    }
    return generator.generateDataFrameFromCsv(result, data.variableName)
  }
}
