/*
 * Resolves a lazy variable on demand with a fresh fetch rather than a cached value.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapVariable
import org.eclipse.lsp4j.debug.Variable

internal class JupyterFreshLazyDapVariable(variable: Variable) : JupyterFreshDapVariable(variable), DapLazyVariable {
   override suspend fun CommandScope.resolve(): DapVariable? {
    // Null unless the fetch returns exactly one variable.
    return fetchFreshVariables(variable.variablesReference).singleOrNull()
  }
}
