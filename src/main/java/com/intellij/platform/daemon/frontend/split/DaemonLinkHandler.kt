package com.intellij.platform.daemon.frontend.split

import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.daemon.client.DaemonProvider
import com.intellij.platform.frontend.split.connection.comms.ConnectionProgressWindow
import com.jetbrains.app.daemon.endpoints.remDev.client.ws.daemonRemDevWsApi
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionDaemonMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * File-level logger named after DaemonLinkHandler, shared within this file.
 */
private val logger = logger<DaemonLinkHandler>()

/**
 * The connection that a `jdws:` link asks for: the daemon's session [sessionId], for [user].
 * Follows the session in [cs] and shows what the daemon reports in the progress dialog; its Cancel
 * (Exit after a fatal error) ends that work.
 */
internal class DaemonLinkHandler(cs: CoroutineScope, val user: String, val sessionId: String) {
  private val dialog = DaemonProgressDialog { job.cancel() }

  val connectionProgressWindow: ConnectionProgressWindow = dialog

  init {
    logger.info("Daemon link to session $sessionId for $user")
  }

  private val job = cs.launch { followSession() }

  private suspend fun followSession() {
    val client = DaemonProvider.await()
    client.daemonRemDevWsApi().sessionsConnect(sessionId, user) { incoming, _ ->
      for (message in incoming) {
        withContext(Dispatchers.EDT) { show(message) }
      }
    }
  }

  private fun show(message: ConnectSessionDaemonMessage) {
    val status = when (message) {
      is ConnectSessionDaemonMessage.ConnectSessionProgress -> ConnectionStatus(StatusType.PROGRESS, message.message)
      is ConnectSessionDaemonMessage.ConnectSessionWarning -> ConnectionStatus(StatusType.ERROR, message.message)
      is ConnectSessionDaemonMessage.ConnectSessionFatalError -> ConnectionStatus(StatusType.FATAL_ERROR, message.message)
      ConnectSessionDaemonMessage.ConnectSessionConnected -> return dialog.close()
    }
    dialog.setStatus(status)
    dialog.showIfNotVisible()
  }
}
