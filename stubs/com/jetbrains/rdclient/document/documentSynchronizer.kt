// Stand-in for the remote-development frontend's document synchronizer: only what this project
// calls. With no backend, a document's version is its own modification count.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentVersion

class DocumentSynchronizer(private val document: Document) {
  val version: Any get() = RdDocumentVersion(document.modificationStamp.toInt())
}

fun Document.getDocumentSynchronizer(project: Project): DocumentSynchronizer? = DocumentSynchronizer(this)
