/*
 * Describes one server connection configuration and turns it into the server key and the
 * connection parameters that a notebook is served with.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.config

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServerKey
import com.intellij.openapi.project.Project

/**
 * A notebook server connection: a managed server (no [authority]) or the server at [authority].
 */
open class JupyterServerConfig(val id: String, val authority: String? = null) {
  /**
   * The default key carries no SDK, so all notebooks of one configuration get equal keys and share
   * one server; subclasses may override this.
   */
  open fun getServerKey(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterServerKey? = JupyterServerKey(null, id)

  open suspend fun getConnectionParameters(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterConnectionParameters? =
    JupyterConnectionParameters(null, id)
}
