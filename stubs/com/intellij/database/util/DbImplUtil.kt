// Stand-in for the database framework's DbImplUtil: only what this project calls.
package com.intellij.database.util

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource

object DbImplUtil {
  @JvmStatic
  fun getMaybeLocalDataSource(dataSource: DbDataSource?): LocalDataSource? = dataSource?.getDelegate() as? LocalDataSource
}
