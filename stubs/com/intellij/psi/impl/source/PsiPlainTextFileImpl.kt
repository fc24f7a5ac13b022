// Stand-in for the IDE platform's PSI of a file that no language here parses: only what this
// project calls. It is the file's text.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class PsiPlainTextFileImpl(private val project: Project, private val virtualFile: VirtualFile) : PsiFile {
  override fun getProject(): Project = project

  override fun getVirtualFile(): VirtualFile = virtualFile

  override fun getContainingFile(): PsiFile = this

  val text: String get() = String(virtualFile.contentsToByteArray(), virtualFile.charset)
}
