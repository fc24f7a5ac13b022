/*
 * Streams a structured variable's children as batches fetched fresh by its reference; named and
 * indexed counts, zero when absent, tell how many remain.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.VariableBatch
import com.intellij.platform.dap.VariableFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.eclipse.lsp4j.debug.Variable

internal class JupyterFreshStructuredDapVariable(variable: Variable) : JupyterFreshDapVariable(variable), DapStructuredVariable {
  override val namedVariables: Int get() = variable.namedVariables ?: 0
  override val indexedVariables: Int get() = variable.indexedVariables ?: 0

  override fun CommandScope.loadVariables(filter: VariableFilter?, batchSize: Int): Flow<VariableBatch> = flow {
    // A null filter asks for both kinds, so the expected total is their sum.
    val totalVariables = when (filter) {
      VariableFilter.Named -> namedVariables
      VariableFilter.Indexed -> indexedVariables
      null -> namedVariables + indexedVariables
    }

    // With batching off or no known count, one unpaged fetch is emitted with remaining 0.
    if (batchSize <= 0 || totalVariables == 0) {
      val list = this@loadVariables.fetchFreshVariables(variable.variablesReference, filter = filter)
      emit(VariableBatch(list, 0))

      return@flow
    }

    var start = 0
    do {
      val variablesBatch = this@loadVariables.fetchFreshVariables(variable.variablesReference, start, batchSize, filter)
      start += variablesBatch.size
      // A short batch ends the loop; otherwise remaining is what the counts still expect, never
      // below zero. With 25 children and size 10: remaining 15, then 5, then a 5-item batch gives
      // 0.
      val remaining = if (variablesBatch.size < batchSize) 0 else (totalVariables - start).coerceAtLeast(0)
      emit(VariableBatch(variablesBatch, remaining))
    } while (remaining > 0)
  }
}
