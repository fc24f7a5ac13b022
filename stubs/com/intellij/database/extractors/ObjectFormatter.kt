// Stand-in for the database framework's ObjectFormatter: only what this project calls.
package com.intellij.database.extractors

import com.intellij.database.Dbms
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.run.ui.grid.editors.Formatter

interface ObjectFormatter {
  fun getTimestampFormat(column: DataConsumer.Column?, dbms: Dbms): Formatter

  /** A value's text; null gives an empty text. */
  fun objectToString(value: Any?): String = value?.toString().orEmpty()
}
