// Stand-in for the local daemon's remote-development endpoint client: only what this project calls.
package com.jetbrains.app.daemon.endpoints.remDev.client.ws

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.exchange
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class DaemonRemDevWsApi(private val client: DaemonClient) {
  suspend fun prepareAndLaunchIde(connectionId: String,
                                  block: suspend (ReceiveChannel<RemDevPrepareAndLaunchIdeResponse>, SendChannel<RemDevPrepareAndLaunchIdeRequest>) -> Unit) =
    exchange({ requests, responses -> client.daemon.prepareAndLaunchIde(connectionId, requests, responses) }, block)

  suspend fun workspacesOpen(workspaceId: String,
                             block: suspend (ReceiveChannel<OpenWorkspaceDaemonMessage>, SendChannel<OpenWorkspaceClientMessage>) -> Unit) =
    exchange({ requests, responses -> client.daemon.openWorkspace(workspaceId, requests, responses) }, block)

  suspend fun sessionsConnect(sessionId: String, user: String,
                              block: suspend (ReceiveChannel<ConnectSessionDaemonMessage>, SendChannel<ConnectSessionClientMessage>) -> Unit) =
    exchange({ requests, responses -> client.daemon.connectSession(sessionId, user, requests, responses) }, block)
}

fun daemonRemDevWsApi(client: DaemonClient): DaemonRemDevWsApi = DaemonRemDevWsApi(client)

@JvmName("remDevWsApi")
fun DaemonClient.daemonRemDevWsApi(): DaemonRemDevWsApi = DaemonRemDevWsApi(this)
