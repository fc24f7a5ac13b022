// Stand-in for the IDE platform's PsiNavigationSupport: only what this project calls. No editor
// opens here: navigating prints where it goes.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class PsiNavigationSupport {
  fun createNavigatable(project: Project, file: VirtualFile, offset: Int): Navigatable = object : Navigatable {
    override fun navigate(requestFocus: Boolean) = println("[navigate] ${file.path}:$offset")
  }

  companion object {
    private val instance = PsiNavigationSupport()

    @JvmStatic
    fun getInstance(): PsiNavigationSupport = instance
  }
}
