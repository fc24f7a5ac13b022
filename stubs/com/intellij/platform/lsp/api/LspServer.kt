// Stand-in for the IDE platform's language-server client: only what this project calls. A server
// is an lsp4j LanguageServer with its capabilities; the host tells it of opened, changed, saved
// and closed files through the first document adapter that accepts the file.
package com.intellij.platform.lsp.api

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.impl.LspDocumentAdapter
import java.net.URI
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer

interface LspServer {
  val project: Project
  val descriptor: LspServerDescriptor

  fun sendNotification(notification: (LanguageServer) -> Unit)
}

open class LspServerDescriptor(val project: Project) {
  fun getFileUri(file: VirtualFile): String = file.url

  fun findFileByUri(fileUri: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(URI(fileUri).path)
}

class LspServerImpl(
  override val project: Project,
  private val server: LanguageServer,
  val capabilities: ServerCapabilities,
) : LspServer {
  override val descriptor: LspServerDescriptor = LspServerDescriptor(project)

  override fun sendNotification(notification: (LanguageServer) -> Unit) = notification(server)

  private fun adapter(file: VirtualFile): LspDocumentAdapter? = LspDocumentAdapter.EP_NAME.extensionList.firstOrNull { it.acceptsFile(this, file) }

  fun fileOpened(file: VirtualFile) {
    adapter(file)?.sendDidOpen(this, file, FileDocumentManager.getInstance().getDocument(file)!!)
  }

  fun fileSaved(file: VirtualFile) {
    adapter(file)?.sendDidSave(this, file, FileDocumentManager.getInstance().getDocument(file)!!, false)
  }

  fun fileClosed(file: VirtualFile) {
    adapter(file)?.sendDidClose(this, file, FileDocumentManager.getInstance().getDocument(file)!!)
  }
}
