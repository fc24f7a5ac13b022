/*
 * Copies one local file or directory, given as a PSI item, into a remote Jupyter directory under a
 * new name, as a paste command. Source and target paths are computed when the command is built and
 * are used only for the progress title. Execution passes the local NIO path to a
 * LocalToRemoteCopyStrategy bound to this command.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.LocalToRemoteCopyStrategy
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem
import org.jetbrains.annotations.Nls

class SingleLocalFileToRemoteDirCommand(
  project: Project,
  private val newName: String,
  private val sourcePsiItem: PsiFileSystemItem,
  private val targetDirectory: JupyterRemotePath,
) : PasteCommand(project, null) {
  private val sourcePath = sourcePsiItem.virtualFile.path
  /**
   * The target is the directory resolved with newName. The copy itself receives the directory and
   * name separately, not this path.
   */
  private val targetPath = targetDirectory.resolve(newName).fullPath

  private val taskTitle: @Nls String = JupyterRemoteBundle.message("Jupyter.remote.copying", sourcePath, targetPath)

  override fun getTaskTitle(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
    return taskTitle
  }

  private val strategy = LocalToRemoteCopyStrategy(this)

  override suspend fun doExecute() {
    // Directories and plain files go to different strategy methods; both get the same path, name
    // and target.
    if (sourcePsiItem is PsiDirectory) {
      strategy.copyDirectory(sourcePsiItem.virtualFile.toNioPath(), newName, targetDirectory)
    }
    else {
      strategy.copyFile(sourcePsiItem.virtualFile.toNioPath(), newName, targetDirectory)
    }
  }
}
