/*
 * Builds a JDBC URL with its authentication parameters removed. The URL is parsed with the
 * driver's URL parsers, the URL handlers of each applicable auth provider clear the parameters
 * they own, and the URL is then rendered again. A missing URL, driver or parser, or a URL that
 * fails to parse, yields an empty string.
 */
package com.intellij.database.dataSource

import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.dataSource.url.template.UrlEditorModel

fun LocalDataSource.sanitizedJdbcUrl(): String {
  val url = url ?: return ""
  val driver = databaseDriver ?: return ""
  val jdbcUrlParsers = driver.jdbcUrlParsers
  if (jdbcUrlParsers.isEmpty()) return ""

  val urlEditorModel = UrlEditorModel(jdbcUrlParsers)
  urlEditorModel.setUrl(url)
  urlEditorModel.commit(null)
  if (!urlEditorModel.isParserValid) {
    return ""
  }

  for (provider in DatabaseAuthProvider.getApplicable(this)) {
    val sanitizingWidgetBuilder = UrlSanitizingAuthWidgetBuilder(urlEditorModel)
    with(provider) {
      sanitizingWidgetBuilder.configureWidget(null, DatabaseCredentials.getInstance(), this@sanitizedJdbcUrl)
    }
    sanitizingWidgetBuilder.sanitize()
  }
  urlEditorModel.commit(null)
  return if (urlEditorModel.isParserValid) urlEditorModel.url else ""
}
