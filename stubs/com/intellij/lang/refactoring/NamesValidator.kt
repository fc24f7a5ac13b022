// Stand-in for the IDE platform's NamesValidator: only what this project calls.
package com.intellij.lang.refactoring

import com.intellij.openapi.project.Project

interface NamesValidator {
  fun isKeyword(name: String, project: Project?): Boolean

  fun isIdentifier(name: String, project: Project?): Boolean
}
