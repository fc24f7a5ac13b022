/*
 * Turns Jupyter server process state changes into IDE notifications for the project that owns the
 * server's module. serverStateChanged picks a handler by the kind of the new state, and each
 * handler posts one notification with a fixed display id. The class keeps no state between calls.
 */
package com.intellij.jupyter.py.connections.managed.server.listener

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerPackageInstalling
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerState
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener
import com.intellij.notification.BrowseNotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/**
 * Listens to Jupyter server process state changes and shows corresponding user notifications.
 * Handles notification display for the finished, started and start error states.
 */
class JupyterServerStateChangeUserNotifier : JupyterServerProcessListener {

  override fun serverStateChanged(jupyterServerController: JupyterServerController, newState: JupyterServerState) {
    val project = jupyterServerController.serverInfo.module.project
    when (newState) {
      is JupyterServerFinished -> onFinished(project, newState)
      is JupyterServerStartError -> onError(project)
      is JupyterServerStarted -> onStarted(project, jupyterServerController)
      // These states are listed on purpose so that they post no notification; the
      // package-installing and stopped states are matched by equality, the starting state by type.
      JupyterServerPackageInstalling, is JupyterServerStarting, JupyterServerStopped -> {}
    }
  }

  private fun onError(project: Project) {
    // The error balloon uses a fixed bundle message, so none of the error state's details reach
    // the user.
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP
      .createNotification(JupyterBundle.message("jupyter.server.start.error"), NotificationType.ERROR)
      .setDisplayId("jupyter.server.start.error")
      .notify(project)
  }

  private fun onFinished(project: Project, newState: JupyterServerFinished) {
    val destroyed = newState.destroyed
    // When destroyed is true the user sees the stopped message, otherwise the detached message;
    // each message is paired with a display id of the same key.
    val (message, displayId) = if (destroyed) {
      JupyterBundle.message("jupyter.server.stopped") to "jupyter.server.stopped"
    }
    else {
      JupyterBundle.message("jupyter.server.detached") to "jupyter.server.detached"
    }
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP
      .createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
      .notify(project)
  }

  private fun onStarted(project: Project, jupyterServerController: JupyterServerController) {
    // A started server must have a connection handler with a location, otherwise error() throws
    // and no notification is posted. toASCIIString percent-encodes any non-ASCII characters, and
    // the same string is used in the message text and in the browser action.
    val uri = jupyterServerController.connectionHandler?.location?.toASCIIString() ?: error("Connection handler is null")
    JupyterNotification.JUPYTER_NOTIFICATION_GROUP
      .createNotification(
        JupyterBundle.message("jupyter.server.started.at", uri),
        NotificationType.INFORMATION
      )
      .setDisplayId("jupyter.server.started")
      .addAction(BrowseNotificationAction(JupyterBundle.message("Jupyter.open.in.browser"), uri))
      .notify(project)
  }

}
