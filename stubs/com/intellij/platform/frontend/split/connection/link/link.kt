// Stand-in for the split frontend's link connection flows: only what this project calls. A link
// handler is an extension of com.intellij.platform.frontend.split.linkConnectionFlowHandler.
package com.intellij.platform.frontend.split.connection.link

import com.intellij.openapi.extensions.ExtensionPointName
import java.net.URI

data class ConnectionFlowArguments(val url: URI, val userName: String)

interface LinkConnectionFlow {
  val name: String

  suspend fun connect()
}

interface LinkConnectionFlowHandler {
  val name: String

  fun isActive(): Boolean

  fun createFlow(url: ConnectionFlowArguments): LinkConnectionFlow?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<LinkConnectionFlowHandler> = ExtensionPointName("com.intellij.platform.frontend.split.linkConnectionFlowHandler")
  }
}

enum class LinkFlowType(val stringId: String) {
  Daemon("daemon"),
}
