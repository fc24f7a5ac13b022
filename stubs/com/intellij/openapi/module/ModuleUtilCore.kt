// Stand-in for the IDE platform's ModuleUtilCore: only what this project calls. A file's module is
// the one whose content root holds it.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

object ModuleUtilCore {
  @JvmStatic
  fun findModuleForPsiElement(element: PsiElement): Module? =
    element.containingFile?.virtualFile?.let { findModuleForFile(it, element.project) }

  @JvmStatic
  fun findModuleForFile(file: VirtualFile, project: Project): Module? = ModuleManager.getInstance(project).modules.firstOrNull { module ->
    ModuleRootManager.getInstance(module).contentRoots.any { file.toNioPath().startsWith(it.toNioPath()) }
  }
}
