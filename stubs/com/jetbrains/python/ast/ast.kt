// Stand-in for the Python plug-in's AST interfaces: only what this project calls.
package com.jetbrains.python.ast

import com.intellij.psi.util.QualifiedName

interface PyAstFunction {
  val name: String?

  enum class Modifier { CLASSMETHOD }
}

interface PyAstDecorator {
  /** The decorator's dotted name, as written. */
  val qualifiedName: QualifiedName?
}
