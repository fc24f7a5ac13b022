package com.intellij.python.pro.rust

import com.intellij.psi.PsiElement
import com.intellij.python.pro.rust.debugger.Pyo3RustItem
import com.intellij.python.pro.rust.debugger.Pyo3SkeletonCache
import com.jetbrains.python.codeInsight.dataflow.scope.ScopeUtil
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.psi.PyTargetExpression

/**
 * Matches Python declarations (of `.pyi` stubs or Python sources) with the PyO3 items of the
 * project's Rust sources by their Python names: classes with `#[pyclass]` types, module functions
 * with `#[pyfunction]`s, methods with the functions of the class's `#[pymethods]`, and properties
 * and attributes with its `#[pyo3(get)]`/`#[pyo3(set)]` fields.
 */
object Pyo3Matcher {
  private fun items(element: PsiElement): List<Pyo3RustItem> = Pyo3SkeletonCache.getInstance(element.project).items

  fun findRustClassesForPython(pyClass: PyClass): List<Pyo3RustItem> =
    items(pyClass).filter { it.kind == Pyo3RustItem.Kind.CLASS && it.pythonName == pyClass.name }

  /** The `#[pyfunction]`s of a module function, or the methods of a class's function. */
  fun findRustFunctionsForPython(function: PyFunction): List<PsiElement> {
    val pyClass = function.containingClass ?: return items(function)
      .filter { it.kind == Pyo3RustItem.Kind.FUNCTION && it.pythonName == function.name }.map { it.element }
    return members(pyClass, Pyo3RustItem.Kind.METHOD, function.name)
  }

  /** The fields that a class's function (a property) reads or writes. */
  fun findRustFieldsForPython(function: PyFunction): List<PsiElement> =
    function.containingClass?.let { members(it, Pyo3RustItem.Kind.FIELD, function.name) }.orEmpty()

  fun findRustFieldsForPythonAttribute(attribute: PyTargetExpression): List<PsiElement> =
    (ScopeUtil.getScopeOwner(attribute) as? PyClass)?.let { members(it, Pyo3RustItem.Kind.FIELD, attribute.name) }.orEmpty()

  private fun members(pyClass: PyClass, kind: Pyo3RustItem.Kind, name: String?): List<PsiElement> {
    val owners = findRustClassesForPython(pyClass).map { it.rustName }
    return items(pyClass).filter { it.kind == kind && it.owner in owners && it.pythonName == name }.map { it.element }
  }
}
