// Stand-in for the IDE platform's ReformatCodeProcessor: only what this project calls. There is
// no formatter here: the file stays as written.
package com.intellij.codeInsight.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class ReformatCodeProcessor(project: Project, file: PsiFile, range: TextRange?, processChangedTextOnly: Boolean) {
  fun run() {}
}
