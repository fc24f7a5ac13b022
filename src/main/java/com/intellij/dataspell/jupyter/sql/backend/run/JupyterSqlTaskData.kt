package com.intellij.dataspell.jupyter.sql.backend.run

import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicLong

/** What a SQL cell runs against: its result variable and the run's place in the notebook's order. */
sealed interface JupyterSqlTaskData {
  val variableName: String
  val time: Long
}

/** A query on a database. */
class JupyterDBSqlTaskData(val dataSource: DbDataSource, override val variableName: String, override val time: Long) : JupyterSqlTaskData

/** A query over the data frames in the kernel. */
class JupyterDataFrameSqlTaskData(override val variableName: String, override val time: Long) : JupyterSqlTaskData

/** The SQL cells' state of one notebook: the clock that numbers their runs. */
class JupyterSqlData {
  val time = JupyterSqlTime()
}

class JupyterSqlTime {
  private val last = AtomicLong()

  fun generateNew(): Long = last.incrementAndGet()
}

/** How much of a query's result goes to the kernel. */
data class JupyterSqlDataConsumerConfig(val maxRows: Int) {
  companion object {
    fun getDefaultConfig(): JupyterSqlDataConsumerConfig = JupyterSqlDataConsumerConfig(maxRows = 10_000)
  }
}

private val JUPYTER_SQL_DATA_KEY = Key.create<JupyterSqlData>("JupyterSqlData")

fun getJupyterSqlData(notebookFile: BackedNotebookVirtualFile): JupyterSqlData =
  notebookFile.file.getUserData(JUPYTER_SQL_DATA_KEY) ?: notebookFile.file.putUserDataIfAbsent(JUPYTER_SQL_DATA_KEY, JupyterSqlData())

fun findDataBaseByName(project: Project, name: String): DbDataSource? = DbPsiFacade.getInstance(project).findDataSource(name)
