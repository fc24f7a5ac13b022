/*
 * Wraps a DAP protocol Variable as a DapVariable whose properties read from the wrapped object on
 * every access, and picks in create the lazy, structured or plain wrapper.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.ValueKind
import org.eclipse.lsp4j.debug.Variable

/**
 * Implementation of `DapVariable` that fetches fresh variable data in `loadVariables` or `resolve`,
 * and does not try to cache variables.
 */
internal open class JupyterFreshDapVariable(protected val variable: Variable)
  : DapVariable {
  override val name: String get() = variable.name
  /**
   * A missing type becomes an empty string.
   */
  override val type: String get() = variable.type.orEmpty()
  override val evaluateName: String? get() = variable.evaluateName
  val kind: ValueKind? get() = variable.presentationHint?.kind.toValueKind()
  override val attributes: List<String>? get() = variable.presentationHint?.attributes?.toList()
  override val value: String get() = variable.value

  companion object {
    fun create(variable: Variable): DapVariable {
      return when {
        // The lazy hint wins over a positive reference; a reference of zero or below gives the
        // plain wrapper.
        variable.presentationHint?.lazy == true -> JupyterFreshLazyDapVariable(variable)
        variable.variablesReference > 0 -> JupyterFreshStructuredDapVariable(variable)
        else -> JupyterFreshDapVariable(variable)
      }
    }
  }
}
