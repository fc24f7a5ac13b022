/*
 * Supplies the SQL dialect for a notebook's SQL cells when its configuration is enabled, and null
 * otherwise.
 */
package com.intellij.dataspell.jupyter.sql.common.converter

import com.intellij.dataspell.jupyter.sql.common.SqlCellConfiguration
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.sql.JupyterSqlLanguageProvider
import com.intellij.lang.Language

internal class JupyterSqlLanguageProviderImpl : JupyterSqlLanguageProvider {

  /**
   * Resolved once per provider instance. It is PostgreSQL if that language is registered,
   * otherwise the first registered language whose base language is GenericSQL, and null if neither
   * exists.
   */
  private val sqlLanguage by lazy {
    Language.findLanguageByID("PostgreSQL")
    ?: Language.getRegisteredLanguages().find { it.baseLanguage?.id  == "GenericSQL" }
  }

  override fun getSqlLanguageOrNull(notebook: JupyterNotebook): Language? = if (isEnabled(notebook)) sqlLanguage else null

  override fun isEnabled(notebook: JupyterNotebook): Boolean = SqlCellConfiguration.getConfiguration(notebook).isEnabled
}
