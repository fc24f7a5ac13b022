// Stand-in for the IDE platform's language-server document mapping: only what this project calls.
package com.intellij.platform.lsp.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServer
import com.intellij.platform.lsp.api.LspServerImpl
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier

/** A document that the server knows, mapped onto its host file. */
interface LspDocument {
  val fileUri: String
  val id: TextDocumentIdentifier

  fun toHostPosition(position: Position): Position

  fun toHostRange(range: Range): Range

  fun toHostLine(line: Int): Int

  fun <T> mapToHost(input: T, transform: (LspDocument, T) -> T): T
}

data class LspDocumentPosition(val document: LspDocument, val position: Position)

data class LspDocumentRange(val document: LspDocument, val range: Range)

/** Presents a host file to a server as one or more documents. */
interface LspDocumentAdapter {
  fun acceptsFile(lspServer: LspServer, file: VirtualFile): Boolean

  fun acceptsUrl(lspServer: LspServer, url: String): Boolean

  fun getLspDocumentByUrl(lspServer: LspServer, targetUri: String): LspDocument?

  fun toLspDocumentPosition(lspServer: LspServer, file: VirtualFile, document: Document, hostOffset: Int): LspDocumentPosition?

  fun toLspDocumentRangeSync(lspServer: LspServer, file: VirtualFile, document: Document, range: Range): List<LspDocumentRange>

  suspend fun toLspDocumentRange(lspServer: LspServer, file: VirtualFile, range: Range): List<LspDocumentRange>

  fun toLspDocumentsInFileSync(lspServer: LspServer, file: VirtualFile): List<LspDocument>

  suspend fun toLspDocumentsInFile(lspServer: LspServer, file: VirtualFile): List<LspDocument>

  fun sendDidOpen(lspServer: LspServer, file: VirtualFile, document: Document)

  fun sendDidClose(lspServer: LspServer, file: VirtualFile, document: Document)

  fun sendDidChangeFull(lspServer: LspServer, file: VirtualFile, document: Document)

  fun sendDidChangeIncremental(lspServer: LspServer, file: VirtualFile, event: DocumentEvent)

  fun sendDidSave(lspServer: LspServer, file: VirtualFile, document: Document, includeText: Boolean)

  companion object {
    val EP_NAME: ExtensionPointName<LspDocumentAdapter> = ExtensionPointName("com.intellij.platform.lsp.documentAdapter")
  }
}

/** Whether the server said it syncs notebook documents. */
fun LspServer.isNotebookSupportedByServer(): Boolean = (this as? LspServerImpl)?.capabilities?.notebookDocumentSync != null
