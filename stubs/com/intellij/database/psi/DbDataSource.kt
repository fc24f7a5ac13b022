// Stand-in for the database framework's DbDataSource: only what this project calls.
package com.intellij.database.psi

interface DbDataSource {
  /** The data source's settings, such as a LocalDataSource. */
  fun getDelegate(): Any
}
