/*
 * Non-modal dialog that shows one daemon status at a time: a message beside a spinner, warning or
 * error icon, above a single button. Construction builds the panel through init(), so setStatus
 * can fill it in afterwards. Each status swaps the text and icon, relabels the button and repacks
 * the dialog. Pressing the button runs the given terminate callback before the dialog closes.
 */
package com.intellij.platform.daemon.frontend.split

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.platform.frontend.split.connection.comms.ConnectionProgressWindow
import com.intellij.ui.SpinningProgressIcon
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.JBUI
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel

@Suppress("DialogTitleCapitalization", "DEPRECATION")
internal class DaemonProgressDialog(private val terminateAction: () -> Unit) : DialogWrapper(null), ConnectionProgressWindow {
  private val progressIcon = SpinningProgressIcon()
  /**
   * Set by createCenterPanel while init() runs; setStatus relies on that having happened.
   */
  private lateinit var problemLabel: JEditorPane
  private lateinit var spinnerIcon: JLabel

  init {
    title = PlatformFrontendSplitBundle.message("jetbrains.client.tm")
    isUndecorated = false
    isModal = false
    isResizable = false
    // Creates the dialog content through createCenterPanel, which assigns both lateinit fields.
    init()
  }

  /**
   * With a fixed width of 426, a long message wraps and makes the dialog taller when pack() runs.
   */
  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        spinnerIcon = icon(progressIcon)
          .align(AlignY.TOP)
          .customize(UnscaledGaps(top = 0, left = 0, bottom = 0, right = 8))
          .component
        panel {
          row {
            problemLabel = text("")
              .customize(UnscaledGaps(top = 0, left = 0, bottom = 16, right = 0))
              .component
          }
        }.align(AlignY.TOP)
      }
    }
      .withBorder(JBUI.Borders.empty(24, 12, 8, 12))
      .withPreferredWidth(426)
      .withMinimumWidth(426)
      .withMaximumWidth(426)
      .withMinimumHeight(100)
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return getButton(cancelAction)
  }

  /**
   * Only Cancel is offered, with no OK button; its text changes with the status.
   */
  override fun createActions(): Array<Action> {
    return arrayOf(cancelAction)
  }

  /**
   * Runs the callback first, then lets DialogWrapper close the dialog.
   */
  override fun doCancelAction() {
    terminateAction()
    super.doCancelAction()
  }

  /**
   * Only shows the dialog if it is hidden, so later statuses just update the open dialog.
   */
  fun showIfNotVisible() {
    if (!isShowing) {
      show()
    }
  }

  /**
   * Closes with the OK exit code rather than through the Cancel action.
   */
  fun close() {
    close(OK_EXIT_CODE)
  }

  fun setStatus(status: ConnectionStatus) {
    @Suppress("HardCodedStringLiteral")
    problemLabel.text = status.message
    val icon = when (status.type) {
      StatusType.PROGRESS -> progressIcon
      StatusType.ERROR -> AllIcons.General.Warning
      StatusType.FATAL_ERROR -> AllIcons.General.Error
    }
    spinnerIcon.icon = icon
    // A fatal error relabels the button Exit; any other status restores the standard Cancel text.
    setCancelButtonText(
      if (status.type == StatusType.FATAL_ERROR) ApplicationBundle.message("command.exit")
      else CommonBundle.getCancelButtonText())
    // Resizes the dialog to fit the new message and icon.
    pack()
  }
}
