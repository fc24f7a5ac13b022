// Stand-in for the IDE platform's SmartPointerManager: only what this project calls. Hand-built
// PSI is never reparsed, so a pointer keeps its element.
package com.intellij.psi

import com.intellij.openapi.project.Project

class SmartPointerManager {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = SmartPsiElementPointer { element }

  companion object {
    private val instance = SmartPointerManager()

    @JvmStatic
    fun getInstance(project: Project): SmartPointerManager = instance
  }
}
