// Stand-in for the IDE platform's names validation: only what this project calls. A language's
// validator comes from its plug-in: here the Python plug-in's for Python; other languages take
// Java-like identifiers and have no keywords.
package com.intellij.lang

import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project
import com.jetbrains.python.PyNamesValidator

object LanguageNamesValidation {
  private val DEFAULT = object : NamesValidator {
    override fun isKeyword(name: String, project: Project?): Boolean = false

    override fun isIdentifier(name: String, project: Project?): Boolean =
      name.isNotEmpty() && Character.isJavaIdentifierStart(name[0]) && name.all(Character::isJavaIdentifierPart)
  }

  fun forLanguage(language: Language): NamesValidator = if (language.id == "Python") PyNamesValidator else DEFAULT
}
