/*
 * Connection flow for a daemon link: connecting hands the link's user and session id to the
 * application-wide daemon service.
 */
package com.intellij.platform.daemon.frontend.split

import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlow

internal class DaemonConnectionFlow(private val args: ConnectionFlowArguments) : LinkConnectionFlow {
  override val name: String = "Daemon"

  override suspend fun connect() {
    // The scheme-specific part becomes the session id, so for jdws:abc it is abc.
    DaemonConnectionService.getInstance().connect(args.userName, args.url.schemeSpecificPart)
  }
}
