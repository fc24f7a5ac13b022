package com.intellij.scientific.tables.api

/** The kinds of tables that a data source gives. */
enum class TableType { DATAFRAME, SERIES, NUMPY_ARRAY, EAGER_TENSOR, RESOURCE_VARIABLE, SPARSE_TENSOR, TORCH_TENSOR }

/** What a data source tells of its table: its kind and each column's type (null when unknown). */
class DataFrameInfo(val tableType: TableType?, val columnTypes: List<String?>)
