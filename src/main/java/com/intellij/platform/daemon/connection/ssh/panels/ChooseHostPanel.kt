/*
 * Reads one text field as `[user@]host[:port]` and stores the parsed SshConfig in the wizard
 * context. Apply returns false on unparsable input, which keeps the wizard on this step.
 */
package com.intellij.platform.daemon.connection.ssh.panels

import com.intellij.openapi.Disposable
import com.intellij.platform.daemon.connection.DaemonConnectionBundle
import com.intellij.platform.daemon.connection.ssh.SshMultistagePanelContext
import com.intellij.platform.daemon.connection.welcomeScreen.MultistagePanel
import com.intellij.ssh.config.unified.SshConfig
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * The SSH wizard's first step: the host, as `[user@]host[:port]`.
 */
class ChooseHostPanel(parentDisposable: Disposable) : MultistagePanel<SshMultistagePanelContext> {
  private val hostField = JTextField(30)

  override val component: JComponent = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    add(JLabel(DaemonConnectionBundle.message("ssh.wizard.host.label")))
    add(hostField)
  }

  override fun apply(context: SshMultistagePanelContext): Boolean {
    // The text is trimmed first, so surrounding spaces never reach the parser.
    val config = parse(hostField.text.trim()) ?: return false
    context.config = config
    return true
  }

  /**
   * Examples: "dev@box:2222" gives user dev, host box, port 2222; "box" gives no user and port 22;
   * "box:abc" and "dev@" give null.
   */
  private fun parse(text: String): SshConfig? {
    // With no '@' the fallback "" makes the user null, and so does an empty name before '@'.
    val user = text.substringBefore('@', "").ifEmpty { null }
    val hostAndPort = text.substringAfter('@')
    val host = hostAndPort.substringBefore(':')
    // A port that is present but not a number rejects the whole input instead of falling back to
    // 22.
    val port = if (':' in hostAndPort) hostAndPort.substringAfter(':').toIntOrNull() ?: return null else 22
    return if (host.isEmpty()) null else SshConfig(host, port, user)
  }
}
