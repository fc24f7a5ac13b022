// Stand-in for the local daemon's IDE endpoint client: only what this project calls.
package com.jetbrains.app.daemon.endpoints.intellij.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace

class DaemonIntellijApi(private val client: DaemonClient) {
  suspend fun listWorkspaces(ids: List<String>): List<IntellijWorkspace> = client.daemon.intellijWorkspaces(ids)
}

fun DaemonClient.daemonIntellijApi(): DaemonIntellijApi = DaemonIntellijApi(this)
