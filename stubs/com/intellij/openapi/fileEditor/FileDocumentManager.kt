// Stand-in for the IDE platform's FileDocumentManager: only what this project calls. One document a
// file, read through java.nio; saving writes a changed document back. A notebook (.ipynb) file's
// document is its cells' text, and saving it writes the notebook (BackedNotebookVirtualFile).
package com.intellij.openapi.fileEditor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

@Service
class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()
  private val savedStamps = ConcurrentHashMap<Document, Long>()

  fun getDocument(file: VirtualFile): Document? = if (file.isDirectory) null else documents.computeIfAbsent(file) {
    (BackedNotebookVirtualFile.of(file)?.createDocument() ?: DocumentImpl(String(file.contentsToByteArray(), file.charset)))
      .also { savedStamps[it] = it.modificationStamp }
  }

  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

  fun isFileModified(file: VirtualFile): Boolean = documents[file]?.let { savedStamps[it] != it.modificationStamp } ?: false

  fun saveAllDocuments() {
    for ((file, document) in documents) {
      val notebook = BackedNotebookVirtualFile.of(file)
      if (notebook != null) notebook.save(document)
      else if (savedStamps[document] != document.modificationStamp) Files.writeString(file.toNioPath(), document.text, file.charset)
      savedStamps[document] = document.modificationStamp
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): FileDocumentManager = service()
  }
}
