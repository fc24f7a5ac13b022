// Stand-in for the notebook plug-in's managed server controller: only what this project calls. A
// managed server's module and, once the server answers, its connection.
package com.intellij.jupyter.core.jupyter.server.common

import com.intellij.openapi.module.Module
import java.net.URI

class JupyterServerController(val serverInfo: JupyterServerInfo) {
  @Volatile
  var connectionHandler: JupyterConnectionHandler? = null
}

class JupyterServerInfo(val module: Module)

class JupyterConnectionHandler(val location: URI)
