package com.intellij.jupyter.core.sql

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.lang.Language

/** The language of a notebook's SQL cells. */
interface JupyterSqlLanguageProvider {
  fun getSqlLanguageOrNull(notebook: JupyterNotebook): Language?

  fun isEnabled(notebook: JupyterNotebook): Boolean
}
