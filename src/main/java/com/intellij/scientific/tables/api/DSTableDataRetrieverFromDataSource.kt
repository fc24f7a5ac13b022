package com.intellij.scientific.tables.api

import com.intellij.openapi.progress.ProgressIndicator
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.cancellation.CancellationException

/**
 * Loads the rows of a data table from its data source (a data frame in a kernel, a query result, ...) a chunk at a time;
 * the source gives the columns and the rows of each chunk.
 */
abstract class DSTableDataRetrieverFromDataSource(val coroutineScope: CoroutineScope) {
  abstract val nRows: Int
  abstract val nColumns: Int

  /** The expression that gives the table in its source, such as a data frame's name. */
  open val initialTableExpression: String get() = ""

  /** The table's kind and column types, when the source tells them. */
  open val dataFrameInfo: DataFrameInfo? get() = null

  /** Rows a chunk. */
  var chunkSize: Int = 1000

  abstract fun getColumnName(index: Int): String

  /** The source's type of a column (int64, float64, object, ...); null when unknown. */
  abstract fun getColumnDataType(index: Int): String?

  /** Rows [from, to), column by column. */
  protected abstract suspend fun loadChunk(from: Int, to: Int): DataChunk

  class DataChunk(val cols: List<List<Any?>>)

  /** Loads rows [from, to) chunk by chunk, handing each chunk and its first row to [onChunk]; a failure goes to [onError] when there is one. */
  suspend fun loadInChunks(progress: ProgressIndicator, from: Int, to: Int, onError: ((Throwable) -> Unit)?, onChunk: (DataChunk?, Int) -> Unit) {
    var start = from
    try {
      while (start < to) {
        val end = minOf(start + chunkSize, to)
        onChunk(loadChunk(start, end), start)
        start = end
        progress.fraction = (start - from).toDouble() / (to - from)
      }
    }
    catch (e: Exception) {
      if (e is CancellationException || onError == null) throw e
      onError(e)
    }
  }
}
