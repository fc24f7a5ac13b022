// Stand-in for the local daemon's workspaces endpoint client: only what this project calls.
package com.jetbrains.app.daemon.endpoints.workspaces.client.ws

import com.jetbrains.app.daemon.client.DaemonClient
import kotlinx.coroutines.flow.Flow

data class Workspace(val id: String)

class DaemonWorkspacesWsApi(private val client: DaemonClient) {
  /** Hands the block the daemon's workspace lists, each update as it comes. */
  suspend fun workspaces(block: suspend (Flow<List<Workspace>>) -> Unit) = block(client.daemon.workspaces())
}

fun DaemonClient.daemonWorkspacesWsApi(): DaemonWorkspacesWsApi = DaemonWorkspacesWsApi(this)
