// Stand-in for the IDE platform's PsiUtilCore: only what this project calls.
package com.intellij.psi.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

object PsiUtilCore {
  @JvmStatic
  fun getVirtualFile(element: PsiElement?): VirtualFile? = element?.containingFile?.virtualFile
}
