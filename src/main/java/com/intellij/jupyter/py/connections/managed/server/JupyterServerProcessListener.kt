/*
 * Application-wide message bus topic that tells subscribers about state changes of a managed
 * notebook server's process.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.util.messages.Topic

/**
 * Told each state that a managed notebook server's process goes through.
 */
interface JupyterServerProcessListener {
  /**
   * Called with the controller whose process changed and the state that process entered.
   */
  fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState)

  companion object {
    @Topic.AppLevel
    val TOPIC: Topic<JupyterServerProcessListener> = Topic(JupyterServerProcessListener::class.java)
  }
}
