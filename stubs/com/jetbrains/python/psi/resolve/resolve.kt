// Stand-in for the Python plug-in's name resolution: only what this project calls. Names resolve
// through the hand-built files of the project (com.jetbrains.python.psi.impl).
package com.jetbrains.python.psi.resolve

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.PyPsiFacade
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.psi.impl.PyElementImpl
import com.jetbrains.python.psi.types.TypeEvalContext

class PyResolveContext private constructor(val typeEvalContext: TypeEvalContext) {
  companion object {
    @JvmStatic
    fun defaultContext(context: TypeEvalContext): PyResolveContext = PyResolveContext(context)
  }
}

class RatedResolveResult(private val element: PsiElement) : ResolveResult {
  override fun getElement(): PsiElement = element
}

object PyResolveUtil {
  /** A dotted name as written in the scope of [scopeOwner]: its first part there, the others as members. */
  @JvmStatic
  fun resolveQualifiedNameInScope(name: QualifiedName, scopeOwner: PsiElement, context: TypeEvalContext): List<PsiElement> =
    PyElementImpl.resolveQualified(scopeOwner, name, context)

  @JvmStatic
  fun multiResolveDeclaration(reference: PsiPolyVariantReference, context: PyResolveContext): List<PsiElement> =
    PyUtil.multiResolveTopPriority(reference)
}

class PyQualifiedNameResolveContext(val project: Project) {
  fun copyWithMembers(): PyQualifiedNameResolveContext = this
}

object PyResolveImportUtil {
  @JvmStatic
  fun fromModule(module: Module): PyQualifiedNameResolveContext = PyQualifiedNameResolveContext(module.project)

  /** The modules and members that an absolute dotted name names. */
  @JvmStatic
  fun resolveQualifiedName(name: QualifiedName, context: PyQualifiedNameResolveContext): List<PsiElement> =
    PyPsiFacade.getInstance(context.project).resolveQualifiedName(name)
}
