// Stand-in for the Python plug-in's language and its names validator: only what this project calls.
// Identifiers are Python 3's: a letter or underscore, then letters, digits or underscores, and no
// keyword.
package com.jetbrains.python

import com.intellij.lang.Language
import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project

class PythonLanguage private constructor() : Language("Python") {
  companion object {
    private val INSTANCE = PythonLanguage()

    @JvmStatic
    fun getInstance(): PythonLanguage = INSTANCE
  }
}

object PyNamesValidator : NamesValidator {
  private val KEYWORDS = setOf(
    "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif", "else", "except",
    "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try",
    "while", "with", "yield",
  )
  private val IDENTIFIER = Regex("[\\p{L}_][\\p{L}\\p{N}_]*")

  override fun isKeyword(name: String, project: Project?): Boolean = name in KEYWORDS

  override fun isIdentifier(name: String, project: Project?): Boolean = IDENTIFIER.matches(name) && !isKeyword(name, project)
}
