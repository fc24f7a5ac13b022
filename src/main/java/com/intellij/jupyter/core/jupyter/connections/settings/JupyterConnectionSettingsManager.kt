/*
 * Holds the notebook server connection configurations as an application service. Only the managed
 * configuration exists here: the id lookup returns it, and every notebook file gets it.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The notebook server connections; notebooks use the managed server by default. */
@Service
class JupyterConnectionSettingsManager {
  private val defaultConfig = JupyterServerConfig(MANAGED_CONFIG_ID)

  /**
   * Returns null for any id other than the managed one.
   */
  fun getConfig(id: String): JupyterServerConfig? = defaultConfig.takeIf { it.id == id }

  /**
   * Ignores both the file and the project, so every notebook gets the default configuration.
   */
  fun getConfigForVirtualFileOrDefault(notebookFile: BackedNotebookVirtualFile, project: Project): JupyterServerConfig = defaultConfig

  companion object {
    const val MANAGED_CONFIG_ID: String = "managed"

    fun getInstance(): JupyterConnectionSettingsManager = service()
  }
}
