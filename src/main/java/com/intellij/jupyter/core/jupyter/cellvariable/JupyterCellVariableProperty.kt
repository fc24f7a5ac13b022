package com.intellij.jupyter.core.jupyter.cellvariable

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.project.Project

/** The variable that a cell stores its result in. */
interface JupyterCellVariableProperty {
  fun get(): String?

  fun set(value: String)

  fun default(): String

  fun isValid(value: String, project: Project?): Boolean
}

/** Makes variable names from [prefix] that no cell uses yet; [nameOf] reads a cell's name. */
class JupyterCellUniqueNameGenerator(private val prefix: String, private val nameOf: (JupyterCell) -> String?)
