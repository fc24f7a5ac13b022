/*
 * Abstract status strip that puts a text label beside a hyperlink, which runs the given action on
 * the current user. Setting user recolors the strip and then calls update, the hook subclasses
 * override to refresh the text.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle.message
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getFollowingForeground
import com.intellij.cwm.plugin.common.control.getFollowingLinkColor
import com.intellij.cwm.plugin.common.statistics.toFusValue
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.codeWithMe.model.RdUserModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

abstract class ActionPane(action: (RdUserModel)  -> Unit, linkMessage: String = message("action.stop"), private val messageKey: String ="") : StatePane {

  /**
   * Although lazy, this label is created during construction, because the panel's initializer adds
   * it.
   */
  private val actionLabel: HyperlinkLabel by lazy {
    HyperlinkLabel(linkMessage).apply {
        addHyperlinkListener {
          // Clicks do nothing while no user is set. Only the stop and resume link texts are
          // logged. Any other text just runs the action.
          user?.let { user ->
            when(linkMessage) {
              message("action.stop") -> CodeWithMeLifecycleLogger.onEditorFollowingLabelStop(user.toFusValue())
              message("action.resume") -> CodeWithMeLifecycleLogger.onEditorFollowingLabelResume(user.toFusValue())
            }
            action(user)
          }
        }
      }
    }

  /**
   * This field is declared before the panel so it is already initialized when the panel adds it.
   */
  protected val label = JLabel()
  private val panel: JPanel =
    StatePane.createPane().apply {
      add(label)
      add(actionLabel)
    }

  override val view: JComponent = panel

  init {
    if (ExperimentalUI.isNewUI()) {
      label.foreground = NEW_UI_TEXT_COLOR
    }
  }

  var user: RdUserModel? = null
    get() = field
    set(value) {
      // Setting the same user again does nothing, so update is not called twice.
      if (field == value) {
        return
      }
      field = value
      // Setting null keeps the previous colors but still calls update.
      value?.let { user ->
        view.background = getBackgroundColor(user)
        if (ExperimentalUI.isNewUI()) {
          label.foreground = getFollowingForeground(user)
          actionLabel.foreground = getFollowingLinkColor(user)
        }
      }
      update()
    }

  open fun update() {}
}
