package com.intellij.jupyter.core.jupyter.remote.projectView

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/**
 * Prepares the IDE before a remote file of a notebook server is connected to.
 */
interface JupyterRfsConnectionSetter {
  suspend fun beforeConnect(project: Project, file: JupyterRemoteVirtualFile)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterRfsConnectionSetter> = ExtensionPointName("com.intellij.jupyter.core.jupyterRfsConnectionSetter")
  }
}
