/*
 * Claims jdws: links for the daemon flow, and reports itself active once the daemon service holds
 * a link handler.
 */
package com.intellij.platform.daemon.frontend.split

import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlow
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlowHandler
import com.intellij.platform.frontend.split.connection.link.LinkFlowType

class DaemonConnectionFlowHandler : LinkConnectionFlowHandler {
  override val name: String
    get() = LinkFlowType.Daemon.stringId

  override fun isActive(): Boolean {
    return DaemonConnectionService.getInstance().handler != null
  }

  override fun createFlow(url: ConnectionFlowArguments): LinkConnectionFlow? {
    // Compares the URI scheme exactly, so any other scheme, or a URI with no scheme, yields null.
    return when {
      url.url.scheme == "jdws" -> DaemonConnectionFlow(url)
      else -> null
    }
  }
}
