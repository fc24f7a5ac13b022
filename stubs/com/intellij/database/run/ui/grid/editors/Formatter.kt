// Stand-in for the database framework's grid value formats (Formatter, BoundaryValueResolver):
// only what this project calls.
package com.intellij.database.run.ui.grid.editors

import com.intellij.database.Dbms
import com.intellij.database.datagrid.DataConsumer
import java.text.ParseException
import java.util.Date

interface Formatter {
  @Throws(ParseException::class)
  fun parse(text: String): Any?
}

/** Brings a value into the range that a column of a DBMS holds; here every date is in range. */
class BoundaryValueResolver private constructor() {
  fun bound(value: Any): Date = value as? Date ?: Date((value as Number).toLong())

  companion object {
    @JvmStatic
    fun getResolver(dbms: Dbms, column: DataConsumer.Column?): BoundaryValueResolver = BoundaryValueResolver()
  }
}
