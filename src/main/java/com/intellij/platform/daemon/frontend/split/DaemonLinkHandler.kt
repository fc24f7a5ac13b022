package com.intellij.platform.daemon.frontend.split

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.frontend.split.connection.comms.ConnectionProgressWindow
import kotlinx.coroutines.CoroutineScope

/**
 * File-level logger named after DaemonLinkHandler, shared within this file.
 */
private val logger = logger<DaemonLinkHandler>()

/**
 * The connection that a `jdws:` link asks for: the daemon's session [sessionId], for [user].
 */
internal class DaemonLinkHandler(cs: CoroutineScope, val user: String, val sessionId: String) {
  val connectionProgressWindow: ConnectionProgressWindow = object : ConnectionProgressWindow {}

  init {
    logger.info("Daemon link to session $sessionId for $user")
  }
}
