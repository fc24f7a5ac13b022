// Stand-in for the IDE platform's ModuleUtilCore: only what this project calls. An element's module
// is the one whose content root holds its file.
package com.intellij.openapi.module

import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiElement

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val file = element.containingFile?.virtualFile ?: return null
    return ModuleManager.getInstance(element.project).modules.firstOrNull { module ->
      ModuleRootManager.getInstance(module).contentRoots.any { file.toNioPath().startsWith(it.toNioPath()) }
    }
  }
}
