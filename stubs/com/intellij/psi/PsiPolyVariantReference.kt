// Stand-in for the IDE platform's PsiPolyVariantReference: only what this project calls.
package com.intellij.psi

interface PsiPolyVariantReference {
  fun multiResolve(incompleteCode: Boolean): Array<ResolveResult>

  fun resolve(): PsiElement? = multiResolve(false).firstOrNull()?.element
}
