// Stand-in for the IDE platform's PsiDocumentManager: only what this project calls. No file is
// parsed: the PSI file of a document only tells its file and its language.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class PsiDocumentManager(private val project: Project) {
  fun getPsiFile(document: Document): PsiFile? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    val language = Language.forFileExtension(file.extension) ?: return null
    return object : PsiFile {
      override fun getProject(): Project = project

      override fun getLanguage(): Language = language

      override fun getVirtualFile(): VirtualFile = file
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
