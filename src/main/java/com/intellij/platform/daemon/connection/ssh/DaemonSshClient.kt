/*
 * Opens an SSH connection through the local daemon and turns the handle it returns, or its
 * absence, into a ConnectionResult that callers can branch on.
 */
package com.intellij.platform.daemon.connection.ssh

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.daemon.client.DaemonProvider
import com.intellij.ssh.config.unified.SshCredentials
import com.jetbrains.app.daemon.endpoints.ssh.client.daemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshConnectionInfo

/**
 * Opens SSH connections through the daemon, which keeps them; a connection is known by its handle.
 */
@Service
class DaemonSshClient {
  sealed interface ConnectionResult {
    data class Success(val connectionHandle: String) : ConnectionResult

    data object Failure : ConnectionResult
  }

  suspend fun initializeConnection(info: SshConnectionInfo): ConnectionResult {
    // DaemonProvider.await retries with no timeout, so this suspends until the daemon answers; a
    // null handle from the daemon becomes Failure.
    val handle = DaemonProvider.await().daemonSshApi().initializeConnection(info) ?: return ConnectionResult.Failure
    return ConnectionResult.Success(handle)
  }

  companion object {
    fun getInstance(): DaemonSshClient = service()
  }
}

/**
 * Only host, port and user name go into the connection info.
 */
fun SshCredentials.toSshConnectionInfo(): SshConnectionInfo = SshConnectionInfo(host, port, userName)
