// Stand-in for the IDE platform's DAP variable model: only what this project calls.
package com.intellij.platform.dap.impl.model

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.VariableBatch
import com.intellij.platform.dap.VariableFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesArgumentsFilter

open class DapVariableBase(protected val variable: Variable) : DapVariable {
  override val name: String get() = variable.name.orEmpty()
  override val value: String get() = variable.value.orEmpty()
  override val type: String get() = variable.type.orEmpty()
  override val evaluateName: String? get() = variable.evaluateName
  override val attributes: List<String>? get() = variable.presentationHint?.attributes?.toList()

  private class Structured(variable: Variable) : DapVariableBase(variable), DapStructuredVariable {
    // In this stub batchSize is ignored and no start or count goes into the request. So every
    // child arrives in one batch with remaining 0, even though the protocol lets an adapter page a
    // variable's children.
    override fun CommandScope.loadVariables(filter: VariableFilter?, batchSize: Int): Flow<VariableBatch> = flow {
      val arguments = VariablesArguments().also {
        it.variablesReference = variable.variablesReference
        it.filter = filter?.let { f -> VariablesArgumentsFilter.valueOf(f.name.uppercase()) }
      }
      emit(VariableBatch(server.variables(arguments).await().variables.map { create(it, this@Structured) }))
    }
  }

  private class Lazy(variable: Variable) : DapVariableBase(variable), DapLazyVariable

  companion object {
    /** A variable with children when its reference is set; a lazy one when the adapter says so. */
    fun create(variable: Variable, parent: DapStructuredVariable?): DapVariable = when {
      variable.presentationHint?.lazy == true -> Lazy(variable)
      variable.variablesReference > 0 -> Structured(variable)
      else -> DapVariableBase(variable)
    }
  }
}
