/*
 * On a cell-interval change, calls the supplied send function with its server, its file and the
 * changed document. isFor matches the server, so the adapter can find and remove this listener.
 */
package com.intellij.jupyter.lsp

import com.intellij.notebooks.visualization.NotebookCellLinesEvent
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer

internal class LspNotebookDidChangeListener(
  private val lspServer: LspServer,
  private val file: VirtualFile,
  private val sendDidChange: (lspServer: LspServer, file: VirtualFile, changedDocument: Document) -> Unit
) : JupyterLspNotebookDidChangeListener {

  override fun documentChanged(event: NotebookCellLinesEvent) {
    // The document is taken from each event rather than stored, so the listener keeps no document
    // reference.
    val replacedDocument = event.documentEvent.document
    sendDidChange(lspServer, file, replacedDocument)
  }

  override fun isFor(lspServer: LspServer): Boolean {
    return this.lspServer == lspServer
  }
}
