// Stand-in for the database framework's format-based extractors: only what this project calls. A
// CSV-like format's text of the rows, values as the object formatter writes them, quoted when they
// hold the separator, the quote or a line break.
package com.intellij.database.extractors

import com.intellij.database.Dbms
import com.intellij.database.csv.CsvFormat
import com.intellij.database.datagrid.DataConsumer
import com.intellij.database.run.ui.grid.editors.Formatter
import com.intellij.openapi.project.Project
import java.sql.Timestamp

/** Values as JDBC gives them; timestamps in the JDBC escape form. */
open class DbObjectFormatter(val dbms: Dbms) : ObjectFormatter {
  override fun getTimestampFormat(column: DataConsumer.Column?, dbms: Dbms): Formatter = object : Formatter {
    override fun parse(text: String): Any? = Timestamp.valueOf(text)
  }
}

class BaseExtractorConfig(val objectFormatter: ObjectFormatter, val project: Project?)

class FormatBasedExtractor(private val format: CsvFormat, private val objectFormatter: ObjectFormatter) : DataExtractor {
  override fun extract(columns: List<String>, rows: List<List<Any?>>): String = buildString {
    val lines = if (format.firstRowIsHeader) listOf(columns) + rows else rows
    for (line in lines) {
      line.joinTo(this, format.valueSeparator) { quote(objectFormatter.objectToString(it)) }
      append('\n')
    }
  }

  private fun quote(text: String): String =
    if (text.contains(format.valueSeparator) || text.contains(format.quote) || text.contains('\n'))
      format.quote + text.replace(format.quote, format.quote + format.quote) + format.quote
    else text
}
