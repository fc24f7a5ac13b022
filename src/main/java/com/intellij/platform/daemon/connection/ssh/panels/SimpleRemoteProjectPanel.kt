/*
 * Stores the remote project path typed in one field into the wizard context. This step accepts any
 * input, so the wizard can always move past it.
 */
package com.intellij.platform.daemon.connection.ssh.panels

import com.intellij.openapi.Disposable
import com.intellij.platform.daemon.connection.DaemonConnectionBundle
import com.intellij.platform.daemon.connection.ssh.SshMultistagePanelContext
import com.intellij.platform.daemon.connection.welcomeScreen.MultistagePanel
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * The SSH wizard's second step: the project's path on the remote host; left empty, the remote IDE
 * chooses.
 */
class SimpleRemoteProjectPanel(parentDisposable: Disposable) : MultistagePanel<SshMultistagePanelContext> {
  private val pathField = JTextField(30)

  override val component: JComponent = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    add(JLabel(DaemonConnectionBundle.message("ssh.wizard.path.label")))
    add(pathField)
  }

  override fun apply(context: SshMultistagePanelContext): Boolean {
    // Empty or whitespace-only text is stored as null, not as an empty string, and apply returns
    // true either way.
    context.remoteProjectPath = pathField.text.trim().ifEmpty { null }
    return true
  }
}
