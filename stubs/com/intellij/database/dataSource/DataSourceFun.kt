// Stand-in for the database framework's DataSourceFun: only what this project calls.
package com.intellij.database.dataSource

import com.intellij.database.psi.DbDataSource

object DataSourceFun {
  @JvmStatic
  fun getLocalDataSource(dataSource: DbDataSource): LocalDataSource? = dataSource.getDelegate() as? LocalDataSource
}
