// Stand-in for the kernel connection's notebook server: only what this project calls. No server
// process is started here: a server is its connection parameters and configuration.
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.Disposable

class JupyterServer(val parameters: JupyterConnectionParameters, val config: JupyterServerConfig?) : Disposable {
  override fun dispose() {}
}

object JupyterServersFactory {
  fun create(parameters: JupyterConnectionParameters): JupyterServer =
    JupyterServer(parameters, JupyterConnectionSettingsManager.getInstance().getConfig(parameters.configId))
}
