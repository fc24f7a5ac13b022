// Stand-in for the local daemon's SSH endpoint client: only what this project calls.
package com.jetbrains.app.daemon.endpoints.ssh.client

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshConnectionInfo

class DaemonSshApi(private val client: DaemonClient) {
  /** The handle of the connection that the daemon made, or null when it could not connect. */
  suspend fun initializeConnection(info: SshConnectionInfo): String? = client.daemon.initializeSshConnection(info)
}

fun DaemonClient.daemonSshApi(): DaemonSshApi = DaemonSshApi(this)
