/*
 * Checks that a notebook reaches a language server cell by cell through the LspDocumentAdapter
 * once the jupyter.lsp.enabled registry key is on. Two dynamic proxies act as the server: the
 * language server hands out the notebook service, and the notebook service records the first
 * argument of every call. Each notification the adapter sends can then be read back from sent, in
 * order. The server has to advertise notebook document sync. tearDown resets the registry key so
 * other tests see the default.
 */
package com.intellij.jupyter

import com.intellij.idea.TestHost
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.lsp.api.LspServerImpl
import com.intellij.platform.lsp.impl.LspDocumentAdapter
import java.lang.reflect.Proxy
import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams
import org.eclipse.lsp4j.NotebookDocumentSyncRegistrationOptions
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.NotebookDocumentService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterLspTest {
  @AfterEach
  fun tearDown() {
    TestHost.stop()
    Registry.get("jupyter.lsp.enabled").resetToDefault()
  }

  @Test
  fun `a notebook syncs to the server cell by cell while the registry key is on`() {
    val editor = openNotebook("a = 1", "b = 2\nc = 3")
    val file = FileDocumentManager.getInstance().getFile(editor.document)!!
    val sent = mutableListOf<Any>()
    // Records each notification's parameter object and returns null.
    val notebooks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NotebookDocumentService::class.java)) { _, _, args -> sent.add(args[0]); null }
    // Every method other than the notebook service accessor returns null.
    val server = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LanguageServer::class.java)) { _, method, _ ->
      if (method.name == "getNotebookDocumentService") notebooks else null
    } as LanguageServer
    val lsp = LspServerImpl(TestHost.project!!, server, ServerCapabilities().apply { notebookDocumentSync = NotebookDocumentSyncRegistrationOptions() })
    val adapter = LspDocumentAdapter.EP_NAME.extensionList.single()
    // With the registry key at its default, the adapter rejects the file.
    assertFalse(adapter.acceptsFile(lsp, file))
    Registry.get("jupyter.lsp.enabled").setValue(true)
    // Even with the key on, a server without the notebook sync capability is rejected.
    assertFalse(adapter.acceptsFile(LspServerImpl(TestHost.project!!, server, ServerCapabilities()), file))

    lsp.fileOpened(file)
    val open = sent.single() as DidOpenNotebookDocumentParams
    // Each cell is a text document whose URI ends in #cell-N, numbered from 0.
    assertEquals(listOf("cell-0" to "a = 1", "cell-1" to "b = 2\nc = 3"), open.cellTextDocuments.map { it.uri.substringAfter('#') to it.text })

    val position = adapter.toLspDocumentPosition(lsp, file, editor.document, editor.document.text.indexOf("c = 3") + 2)!!
    assertTrue(position.document.id.uri.endsWith("#cell-1"))
    assertEquals(Position(1, 2), position.position)
    assertEquals(Position(4, 2), position.document.toHostPosition(position.position))

    // Appending to the document extends the last cell, and the change carries that cell's full new
    // text.
    editor.document.insertString(editor.document.textLength, "\nd = 4")
    val change = sent.last() as DidChangeNotebookDocumentParams
    assertEquals("b = 2\nc = 3\nd = 4", change.change.cells.textContent[1].changes.single().text)

    lsp.fileSaved(file)
    assertTrue(sent.last() is DidSaveNotebookDocumentParams)
    lsp.fileClosed(file)
    // The close notification lists both cells.
    assertEquals(2, (sent.last() as DidCloseNotebookDocumentParams).cellTextDocuments.size)
  }
}
