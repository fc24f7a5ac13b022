// Stand-in for the database framework's DbDataSource: only what this project calls.
package com.intellij.database.psi

import com.intellij.database.Dbms
import com.intellij.database.dataSource.LocalDataSource

interface DbDataSource {
  /** The data source's settings, such as a LocalDataSource. */
  fun getDelegate(): Any

  fun getName(): String = (getDelegate() as? LocalDataSource)?.name.orEmpty()

  val dbms: Dbms get() = (getDelegate() as? LocalDataSource)?.dbms ?: Dbms.UNKNOWN
}
