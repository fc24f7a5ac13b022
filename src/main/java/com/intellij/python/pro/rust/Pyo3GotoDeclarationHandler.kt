/*
 * Sends go-to-declaration from Python code to the matching Rust items. It first gathers Python
 * declarations for the caret element, either by resolving a reference owner or because the element
 * names a class or function or is a target expression. It then maps each declaration to Rust
 * targets through Pyo3Matcher and removes duplicates while keeping insertion order. When no Rust
 * target is found, this handler offers nothing.
 */
package com.intellij.python.pro.rust

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyReferenceOwner
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.resolve.PyResolveContext
import com.jetbrains.python.psi.resolve.PyResolveUtil
import com.jetbrains.python.psi.types.TypeEvalContext

class Pyo3GotoDeclarationHandler : GotoDeclarationHandlerBase() {

  override fun getGotoDeclarationTarget(sourceElement: PsiElement?, editor: Editor?): PsiElement? {
    // getGotoDeclarationTargets never reads the offset, so -1 has no effect here.
    return getGotoDeclarationTargets(sourceElement, -1, editor)?.firstOrNull()
  }

  override fun getGotoDeclarationTargets(sourceElement: PsiElement?, offset: Int, editor: Editor?): Array<PsiElement>? {
    val element = sourceElement ?: return null
    val project = element.project
    // While indexes are being rebuilt, neither resolving nor the matcher lookups are attempted.
    if (DumbService.isDumb(project)) return null

    // A set removes the case where resolving and the parent check both give the same declaration,
    // and resolved declarations stay first.
    val pythonDeclarations = LinkedHashSet<PsiElement>()

    // The caret element is often a leaf inside a reference, so both the element and its parent are
    // tried as the reference owner.
    val parent = element.parent
    (element as? PyReferenceOwner ?: parent as? PyReferenceOwner)?.let { refOwner ->
      val resolveContext = PyResolveContext.defaultContext(
        TypeEvalContext.userInitiated(element.project, element.containingFile),
      )
      pythonDeclarations.addAll(
        PyResolveUtil.multiResolveDeclaration(refOwner.getReference(resolveContext), resolveContext),
      )
    }

    // A class or function counts only when the caret sits on its name, but a parent target
    // expression counts for any child element.
    when (parent) {
      is PyClass -> if (parent.nameIdentifier == element) pythonDeclarations.add(parent)
      is PyFunction -> if (parent.nameIdentifier == element) pythonDeclarations.add(parent)
      is PyTargetExpression -> pythonDeclarations.add(parent)
    }

    val rustTargets = LinkedHashSet<PsiElement>()
    for (declaration in pythonDeclarations) {
      rustTargetsFor(declaration).forEach { rustTargets.add(it) }
    }

    // Returning null instead of an empty array means no Rust targets.
    return if (rustTargets.isEmpty()) null else rustTargets.toTypedArray()
  }

  private fun rustTargetsFor(declaration: PsiElement): List<PsiElement> = when (declaration) {
    is PyClass -> Pyo3Matcher.findRustClassesForPython(declaration).map { it.element }
    is PyFunction -> {
      // Rust functions and fields are joined. For example, a method with no Rust match inside a
      // class that does match takes the user to that Rust class.
      val direct = Pyo3Matcher.findRustFunctionsForPython(declaration) +
                   Pyo3Matcher.findRustFieldsForPython(declaration)
      // Fall back to the containing class when the function itself has no Rust counterpart
      if (direct.isNotEmpty()) direct
      else declaration.containingClass?.let { cls ->
        Pyo3Matcher.findRustClassesForPython(cls).map { it.element }
      }.orEmpty()
    }
    is PyTargetExpression -> Pyo3Matcher.findRustFieldsForPythonAttribute(declaration)
    else -> emptyList()
  }
}
