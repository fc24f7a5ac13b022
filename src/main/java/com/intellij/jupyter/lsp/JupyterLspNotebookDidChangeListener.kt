/*
 * Tags cell-line interval listeners with the LSP server they push notebook changes to.
 */
package com.intellij.jupyter.lsp

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.platform.lsp.api.LspServer

internal interface JupyterLspNotebookDidChangeListener : NotebookCellLines.IntervalListener {
  fun isFor(lspServer: LspServer): Boolean
}
