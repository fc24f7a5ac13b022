// Stand-in for the database framework's data grid: only what this project calls. A grid shows the
// columns of a data source's results; the host draws none here.
package com.intellij.database.datagrid

import com.intellij.database.Dbms
import com.intellij.database.extractors.ObjectFormatter
import com.intellij.database.psi.DbDataSource
import com.intellij.database.run.ui.DataAccessType
import com.intellij.database.util.DbImplUtil

interface DataGrid {
  fun getDataModel(type: DataAccessType): GridModel

  fun getObjectFormatter(): ObjectFormatter

  /** The data source whose results the grid shows, if any. */
  fun getDatabaseSystem(): DbDataSource?
}

interface GridModel {
  fun getColumn(index: ModelIndex<DataConsumer.Column>): DataConsumer.Column?
}

class ModelIndex<T>(val value: Int)

interface DataConsumer {
  class Column(val name: String, val typeName: String)
}

object DataGridUtil {
  @JvmStatic
  fun getDatabaseSystem(grid: DataGrid): DbDataSource? = grid.getDatabaseSystem()

  @JvmStatic
  fun getDbms(grid: DataGrid): Dbms = DbImplUtil.getMaybeLocalDataSource(grid.getDatabaseSystem())?.dbms ?: Dbms.UNKNOWN
}
