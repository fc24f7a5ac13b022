/*
 * Base for paste commands that copy one remote project-view node into a remote directory under a
 * new name. Subclasses supply the copy strategy, and execution picks the strategy method from the
 * node's kind.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteDirectoryNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteFileNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteLoadingNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.providers.strategy.RemoteToRemoteCopyStrategyBase
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project

sealed class SingleRemoteFileToRemoteDirCommandBase(
  project: Project,
  val newName: String,
  val remoteNode: JupyterRemoteNode,
  val targetDirectory: JupyterRemotePath,
) : PasteCommand(project, null) {
  /**
   * This is called in whichever branch of doExecute runs, so each subclass decides whether it
   * hands back a new or a shared strategy.
   */
  abstract fun getStrategy(): RemoteToRemoteCopyStrategyBase

  override suspend fun doExecute() {
    // Nodes that are still loading or not loaded are skipped. For them the command ends without
    // copying and raises no error.
    when (remoteNode) {
      is JupyterRemoteFileNode -> getStrategy().copyFile(remoteNode.remotePath, newName, targetDirectory)
      is JupyterRemoteDirectoryNode -> getStrategy().copyDirectory(remoteNode.remotePath, newName, targetDirectory)
      is JupyterRemoteLoadingNode -> {
        // does nothing
      }
      is JupyterRemoteNotLoadedNode -> {
        // does nothing
      }
    }
  }
}
