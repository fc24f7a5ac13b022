package com.intellij.jupyter.py.dap.impl

import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.ValueKind
import com.intellij.platform.dap.VariableFilter
import com.intellij.util.io.await
import org.eclipse.lsp4j.debug.Scope
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesArgumentsFilter

/**
 * Fetches the scopes of [frameId] from the DAP server.
 */
internal suspend fun CommandScope.fetchFreshScopes(frameId: Int): List<Scope> {
  val response = server.scopes(ScopesArguments().apply {
    this.frameId = frameId
  }).await()
  return response.scopes.toList()
}

/**
 * Fetches the variables of [variablesReference] from the DAP server.
 * Maps [VariableFilter] to [VariablesArgumentsFilter].
 */
internal suspend fun CommandScope.fetchFreshVariables(
  variablesReference: Int,
  start: Int? = null,
  count: Int? = null,
  filter: VariableFilter? = null,
): List<DapVariable> {
  val lspFilter = when (filter) {
    VariableFilter.Indexed -> VariablesArgumentsFilter.INDEXED
    VariableFilter.Named -> VariablesArgumentsFilter.NAMED
    // With no filter, the request carries no filter, so under DAP the server returns both indexed
    // and named children.
    null -> null
  }
  val response = server.variables(VariablesArguments().apply {
    this.variablesReference = variablesReference
    // Null start and count ask for the whole list.
    this.start = start
    this.count = count
    this.filter = lspFilter
  }).await()
  return response.variables.map { JupyterFreshDapVariable.create(it) }
}

/**
 * Maps a variable presentation kind string to a [ValueKind].
 */
internal fun String?.toValueKind(): ValueKind? = when (this) {
  // A missing kind yields null, not Other.
  null -> null
  "property" -> ValueKind.Property
  "method" -> ValueKind.Method
  "class" -> ValueKind.Class
  "interface" -> ValueKind.Interface
  "event" -> ValueKind.Event
  else -> ValueKind.Other(this)
}
