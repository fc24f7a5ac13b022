package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRfsConnectionSetter
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.project.Project

/**
 * Makes sure the ephemeral module for a remote file is initialized before connecting to it.
 */
class JupyterPyModuleRfsConnectionSetter : JupyterRfsConnectionSetter {
  /**
   * Suspends until the file's ephemeral module is initialized, so connecting starts only
   * afterwards.
   */
  override suspend fun beforeConnect(project: Project, file: JupyterRemoteVirtualFile) {
    JupyterRemoteEphemeralModuleManager.getInstance(project).ensureModuleInitialized(file)
  }
}
