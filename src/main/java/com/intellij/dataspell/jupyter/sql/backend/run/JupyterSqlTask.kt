/*
 * Runs a SQL notebook cell by turning its SQL into kernel code and then running that code as an
 * ordinary kernel cell task. doExecuteTask reads the cell's SQL metadata and the notebook's SQL
 * configuration, then either builds error code or calls createNotebookCode. createNotebookCode
 * takes the database path, which hands the query to JupyterSqlExecutorService, or the data-frame
 * path, which asks the notebook's code generator for the code. Errors are not thrown:
 * raiseException turns them into kernel code that runs like any other code.
 */
package com.intellij.dataspell.jupyter.sql.backend.run

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.dataspell.jupyter.sql.backend.SqlJupyterCellBundle
import com.intellij.dataspell.jupyter.sql.backend.fus.DSSQLCellDataProviderCollector
import com.intellij.dataspell.jupyter.sql.common.Code
import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.dataspell.jupyter.sql.common.SqlCellsCodeGenerator
import com.intellij.dataspell.jupyter.sql.common.metadata.getSqlMetadataOrDefault
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.cell.JupyterCellTask
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import kotlinx.coroutines.CoroutineScope

open class JupyterSqlTask(
  notebookVirtualFile: BackedNotebookVirtualFile,
  project: Project,
  override val cellPointer: NotebookIntervalPointer,
  val sqlCode: String,
) : JupyterExecutionTask(notebookVirtualFile, project), JupyterCellTask {
  /**
   * One generator per notebook, fixed at construction, serves both the error code and the
   * data-frame queries.
   */
  private val sqlCodeGenerator = SqlCellsCodeGenerator.getGenerator(notebookVirtualFile.notebook)

  override suspend fun doExecuteTask(scope: CoroutineScope): JupyterTaskExecutorResult {
    val project = this.project ?: return JupyterTaskExecutorResult.Aborted
    // A pointer that no longer resolves, as when the cell was deleted, aborts without running
    // anything.
    val interval = cellPointer.get() ?: return JupyterTaskExecutorResult.Aborted
    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    val sqlMetadata = cell.getSqlMetadataOrDefault()
    val sqlConfiguration = SqlCellConfiguration.getConfiguration(notebookVirtualFile.notebookOrNull)
    // The disabled default configuration answers nothing else, so no SQL runs without SQL cells.
    if (!sqlConfiguration.isEnabled) return JupyterTaskExecutorResult.Aborted
    // This error is raised only when the cell has no data source and the configuration does not
    // allow a data frame as one. It is the only createError call that allows the trace to be
    // omitted.
    val notebookCode = if (sqlMetadata.dataSourceName == null && !sqlConfiguration.allowDataFrameAsDataSource()) {
      createError(SqlJupyterCellBundle.message("jupyter.sql.data.source.selection.error.no.datasource"), true)
    }
    else {
      // Blank SQL finishes successfully without checking dependencies or contacting the kernel.
      if (sqlCode.isBlank()) {
        return JupyterTaskExecutorResult.FinishedSuccessfully
      }
      else {
        sqlConfiguration.checkAndInstallLanguageDependencies(project, notebookVirtualFile)
        createNotebookCode(interval, project)
      }
    }

    // Error code is not expected to be blank here, so blank code comes mainly from a null executor
    // result mapped to an empty Code.
    if (notebookCode.code.isBlank()) {
      return JupyterTaskExecutorResult.FinishedSuccessfully
    }

    return runCodeTask(scope, notebookCode)
  }

  private suspend fun createNotebookCode(interval: NotebookCellLines.Interval, project: Project): Code {
    val cell = notebookVirtualFile.notebook.getCell(interval.ordinal)
    val sqlMetadata = cell.getSqlMetadataOrDefault()

    return sqlMetadata.run {
      val dataSourceName = sqlMetadata.dataSourceName

      // A missing variable name is an error on both the database and the data-frame paths.
      val sqlVariableName = sqlMetadata.variableName
        ?: return createError(SqlJupyterCellBundle.message("jupyter.sql.data.source.selection.error.no.variable.name"))

      // Without a data source name the query runs against a data frame in the kernel
      val data = if (dataSourceName == null) {
        // Each run takes a fresh value from the notebook's SQL data time.
        JupyterDataFrameSqlTaskData(sqlVariableName, getJupyterSqlData(notebookVirtualFile).time.generateNew())
      }
      else {
        val source = findDataBaseByName(project, dataSourceName)
                     ?: return createError(SqlJupyterCellBundle.message("jupyter.sql.data.source.selection.error", dataSourceName))
        JupyterDBSqlTaskData(source, sqlVariableName, getJupyterSqlData(notebookVirtualFile).time.generateNew())
      }
      // Logging happens only after the data source has been resolved, so failed lookups are not
      // counted as started cells.
      DSSQLCellDataProviderCollector.logSqlCellStarted(data::class.java)

      when (data) {
        is JupyterDBSqlTaskData -> {
          val source = data.dataSource
          // The global data source must also have a local counterpart, or the cell gets error code
          // instead.
          val localDataSource = DataSourceFun.getLocalDataSource(source)
                                ?: return createError(SqlJupyterCellBundle.message("jupyter.sql.data.source.selection.error.no.local.datasource"))

          val executorService = project.serviceAsync<JupyterSqlExecutorService>()
          // A null result becomes empty code, which doExecuteTask then reports as success.
          executorService.processSqlRequest(localDataSource, sqlCode, data, notebookVirtualFile, getDataConsumerConfig()) ?: Code("")
        }
        is JupyterDataFrameSqlTaskData -> {
          sqlCodeGenerator.generateSqlToDataFrame(sqlCode, data.variableName)
        }
      }


    }
  }

  private suspend fun runCodeTask(scope: CoroutineScope, notebookCode: Code): JupyterTaskExecutorResult {
    // The kernel task reuses this cell's pointer, so its execution is tied to the same cell.
    val task = JupyterKernelCellTask(cellPointer, notebookVirtualFile, project, notebookCode.code)
    return task.doExecuteTask(scope)
  }

  /**
   * This is open so that subclasses can pass a different consumer configuration to the executor
   * service.
   */
  protected open fun getDataConsumerConfig() = JupyterSqlDataConsumerConfig.getDefaultConfig()

  /**
   * canOmitTrace defaults to false, so every error except the missing data source keeps its trace.
   */
  private fun createError(errorMessage: @NlsContexts.DialogMessage String, canOmitTrace: Boolean = false): Code = sqlCodeGenerator.raiseException(errorMessage, canOmitTrace)
}
