// Stand-in for the chart library's data frame columns: only what this project calls.
package com.intellij.charts.dataframe.columns

abstract class Column<T>(val name: String, val values: MutableList<T?>)

class IntColumn(name: String, values: MutableList<Int?>) : Column<Int>(name, values)

class LongColumn(name: String, values: MutableList<Long?>) : Column<Long>(name, values)

class DoubleColumn(name: String, values: MutableList<Double?>) : Column<Double>(name, values)

class StringColumn(name: String, values: MutableList<String?>) : Column<String>(name, values)
