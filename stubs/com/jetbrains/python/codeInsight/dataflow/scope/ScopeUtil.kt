// Stand-in for the Python plug-in's ScopeUtil: only what this project calls.
package com.jetbrains.python.codeInsight.dataflow.scope

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction

object ScopeUtil {
  /** The innermost class, function or file around [element]. */
  @JvmStatic
  fun getScopeOwner(element: PsiElement?): PsiElement? =
    generateSequence(element?.parent) { it.parent }.firstOrNull { it is PyClass || it is PyFunction || it is PyFile }
}
