// Stand-in for the IDE platform's GotoRelatedItem: only what this project calls.
package com.intellij.navigation

import com.intellij.psi.PsiElement

open class GotoRelatedItem(val element: PsiElement)
