// Stand-in for the database framework's data keys: only what this project calls.
package com.intellij.database

import com.intellij.database.datagrid.DataGrid
import com.intellij.openapi.actionSystem.DataKey

object DatabaseDataKeys {
  @JvmField
  val DATA_GRID_KEY: DataKey<DataGrid> = DataKey.create("DATA_GRID_KEY")
}
