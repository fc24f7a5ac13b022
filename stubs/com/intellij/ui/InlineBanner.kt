// Stand-in for the IDE platform's InlineBanner and the notification panel's statuses: only what
// this project calls. A Swing panel with the message, a button for each action and a close button.
package com.intellij.ui

import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class EditorNotificationPanel {
  enum class Status { Info, Success, Warning, Error, Promo }
}

class InlineBanner(val message: String, val status: EditorNotificationPanel.Status) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  private val closeButton = JButton("Close")

  init {
    add(JLabel(message))
    add(closeButton)
  }

  fun addAction(text: String, action: Runnable): InlineBanner = apply {
    add(JButton(text).apply { addActionListener { action.run() } }, componentCount - 1)
  }

  fun setCloseAction(action: Runnable): InlineBanner = apply {
    closeButton.addActionListener { action.run() }
  }
}
