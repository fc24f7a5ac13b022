// Stand-in for the database framework's CSV formats: only what this project calls. A format is its
// value separator, quote and whether its first row names the columns.
package com.intellij.database.csv

import com.intellij.openapi.util.NotNullLazyValue

class CsvFormat(val name: String, val valueSeparator: String, val quote: String, val firstRowIsHeader: Boolean)

object CsvFormats {
  @JvmField
  val CSV_FORMAT: NotNullLazyValue<CsvFormat> = NotNullLazyValue.lazy { CsvFormat("CSV", ",", "\"", false) }
}

object CsvFormatter {
  @JvmStatic
  fun setFirstRowIsHeader(format: CsvFormat, firstRowIsHeader: Boolean): CsvFormat =
    CsvFormat(format.name, format.valueSeparator, format.quote, firstRowIsHeader)
}
