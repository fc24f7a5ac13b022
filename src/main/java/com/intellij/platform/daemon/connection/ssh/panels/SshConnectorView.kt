/*
 * Builds a two-panel SSH wizard inside a multistage container and handles how it ends: finishing
 * starts a remote IDE session under a cancellable modal progress, and going back asks the welcome
 * screen to show its main connection tab.
 */
package com.intellij.platform.daemon.connection.ssh.panels

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.daemon.connection.ssh.SshMultistagePanelContext
import com.intellij.platform.daemon.connection.welcomeScreen.WELCOME_SCREEN_SELECT_TAB_TOPIC
import com.intellij.platform.daemon.connection.welcomeScreen.MultistagePanelContainer
import com.intellij.platform.daemon.connection.welcomeScreen.MultistagePanelDelegate
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withModalProgress

import javax.swing.JComponent

class SshConnectorView(
  disposable: Disposable
) : MultistagePanelDelegate<SshMultistagePanelContext> {

  val component: JComponent

  init {
    val context = SshMultistagePanelContext()
    // This list order is the order in which the panels are handed to the container.
    val panels = listOf(
      ChooseHostPanel(disposable),
      SimpleRemoteProjectPanel(disposable)
    )

    // Passing this registers the view as the delegate for the done and back callbacks.
    component = MultistagePanelContainer(panels, context, this)
  }

  override suspend fun onMultistagePanelDone(context: SshMultistagePanelContext) {
    // A null config logs as the text "null" through the safe call.
    LOG.info("Wizard is done. Selected SSH config='${context.config?.host}', remotePath='${context.remoteProjectPath}'")

    // The progress is anchored to the wizard component, and the user can cancel it.
    withModalProgress(ModalTaskOwner.component(component), "Initiating Remote Development Session", TaskCancellation.cancellable()) {
      RemDevStarter.startIDE(context.config, context.remoteProjectPath, component)
    }
  }

  override suspend fun onMultistagePanelBack(context: SshMultistagePanelContext) {
    // A sync publisher calls the topic's subscribers directly within this call.
    val selectionListener = ApplicationManager.getApplication().messageBus.syncPublisher(WELCOME_SCREEN_SELECT_TAB_TOPIC)
    selectionListener.openMainConnectionTab()
  }

  companion object {
    private val LOG = Logger.getInstance(SshConnectorView::class.java)
  }

}
