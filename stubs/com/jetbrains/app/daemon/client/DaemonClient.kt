// Stand-in for the local daemon's client: only what this project calls. No daemon runs here: a
// client connects to the daemon set as `running` in this JVM (none by default), and each endpoint
// exchange runs the client's side against that daemon's side over two channels.
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshConnectionInfo
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.Workspace
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

class DaemonClient(val daemon: LocalDaemon) {
  companion object {
    @Volatile
    var running: LocalDaemon? = null

    fun connect(): DaemonClient? = running?.let { DaemonClient(it) }
  }
}

/** The daemon's side of its endpoints; one that knows nothing lists nothing and answers nothing. */
interface LocalDaemon {
  fun workspaces(): Flow<List<Workspace>> = emptyFlow()

  suspend fun intellijWorkspaces(ids: List<String>): List<IntellijWorkspace> = emptyList()

  /** The handle of the SSH connection the daemon made, or null. */
  suspend fun initializeSshConnection(info: SshConnectionInfo): String? = null

  suspend fun prepareAndLaunchIde(connectionId: String, requests: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
                                  responses: SendChannel<RemDevPrepareAndLaunchIdeResponse>) {}

  suspend fun openWorkspace(workspaceId: String, requests: ReceiveChannel<OpenWorkspaceClientMessage>,
                            responses: SendChannel<OpenWorkspaceDaemonMessage>) {}

  /** Reports the state of the session [sessionId] of [user] as it goes. */
  suspend fun connectSession(sessionId: String, user: String, requests: ReceiveChannel<ConnectSessionClientMessage>,
                             responses: SendChannel<ConnectSessionDaemonMessage>) {}
}

/** One exchange: the daemon's side runs beside the client's block; its end closes the client's incoming channel. */
suspend fun <I, O> exchange(daemonSide: suspend (ReceiveChannel<O>, SendChannel<I>) -> Unit,
                            block: suspend (ReceiveChannel<I>, SendChannel<O>) -> Unit): Unit = coroutineScope {
  val incoming = Channel<I>(Channel.UNLIMITED)
  val outgoing = Channel<O>(Channel.UNLIMITED)
  val daemon = launch {
    try {
      daemonSide(outgoing, incoming)
    }
    finally {
      incoming.close()
    }
  }
  try {
    block(incoming, outgoing)
  }
  finally {
    daemon.cancel()
    outgoing.close()
  }
}
