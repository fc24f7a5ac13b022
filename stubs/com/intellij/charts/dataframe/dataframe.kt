// Stand-in for the chart library's data frames: only what this project calls. Named columns of
// values, one type a column.
package com.intellij.charts.dataframe

import com.intellij.charts.dataframe.columns.Column

interface DataFrame {
  val columns: List<Column<*>>
}

class DataFrameImpl(override val columns: List<Column<*>>) : DataFrame
