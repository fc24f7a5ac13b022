/*
 * Converts DAP completion items into pydev completion variants, mapping each item's DAP kind to a
 * pydev integer type code, with null or unlisted kinds treated as variables.
 */
@file:JvmName("PythonDapConsoleKt")

package com.intellij.python.dap

import com.jetbrains.python.console.pydev.PydevCompletionVariant
import org.eclipse.lsp4j.debug.CompletionItem
import org.eclipse.lsp4j.debug.CompletionItemType

// Mapping DAP completion types to pydev completion types
private fun mapCompletionType(lsp4jType: CompletionItemType?): Int = when (lsp4jType) {
  CompletionItemType.CLASS, CompletionItemType.INTERFACE -> 1
  CompletionItemType.FUNCTION, CompletionItemType.METHOD, CompletionItemType.CONSTRUCTOR -> 2
  CompletionItemType.FIELD, CompletionItemType.PROPERTY, CompletionItemType.VARIABLE -> 3
  CompletionItemType.MODULE -> 0
  CompletionItemType.KEYWORD -> 4
  else -> 3 // Default to variable
}

/**
 * converts lsp4j CompletionItem to PydevCompletionVariant
 */
internal fun convertToCompletionVariant(item: CompletionItem): PydevCompletionVariant {
  // Prefers the insertion text and falls back to the display label when it is null.
  val name = item.text ?: item.label
  val description = item.detail ?: ""
  // No argument list is derived from the DAP item.
  val args = ""
  val type = mapCompletionType(item.type)

  return PydevCompletionVariant(name, description, args, type)
}
