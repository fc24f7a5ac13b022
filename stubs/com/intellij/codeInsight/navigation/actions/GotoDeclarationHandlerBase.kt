// Stand-in for the IDE platform's GotoDeclarationHandlerBase: only what this project calls. Go to
// Declaration (the editor's Ctrl+B) asks the handlers for targets; there is no editor action here.
package com.intellij.codeInsight.navigation.actions

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

abstract class GotoDeclarationHandlerBase {
  abstract fun getGotoDeclarationTarget(sourceElement: PsiElement?, editor: Editor?): PsiElement?

  open fun getGotoDeclarationTargets(sourceElement: PsiElement?, offset: Int, editor: Editor?): Array<PsiElement>? =
    getGotoDeclarationTarget(sourceElement, editor)?.let { arrayOf(it) }
}
