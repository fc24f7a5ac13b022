// Stand-in for the IDE platform's test-tree locations: only what this project calls.
package com.intellij.execution

import com.intellij.psi.PsiElement

abstract class Location {
  abstract val psiElement: PsiElement
}

class PsiLocation(override val psiElement: PsiElement) : Location()
