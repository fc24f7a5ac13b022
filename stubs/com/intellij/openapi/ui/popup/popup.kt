// Stand-in for the IDE platform's popups and balloons: only what this project calls. Nothing is
// drawn: showing a balloon prints its text (an HTML text balloon its type too), a popup its title
// and items.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.MessageType
import com.intellij.ui.awt.RelativePoint
import javax.swing.Icon
import javax.swing.JComponent

class LightweightWindowEvent

interface JBPopupListener {
  fun onClosed(event: LightweightWindowEvent) {}
}

class Balloon(private val printed: String) {
  enum class Position { below, above }

  private val listeners = mutableListOf<JBPopupListener>()

  fun show(target: RelativePoint, position: Position) = println(printed)

  fun showInCenterOf(component: JComponent) = println(printed)

  fun hideImmediately() = listeners.forEach { it.onClosed(LightweightWindowEvent()) }

  fun addListener(listener: JBPopupListener) {
    listeners += listener
  }
}

class BalloonBuilder(private val printed: String) {
  fun createBalloon(): Balloon = Balloon(printed)

  /**
   * Each setter here ignores its argument and returns the same builder, unlike the platform's
   * builder, which configures the balloon it creates.
   */
  fun setHideOnClickOutside(hide: Boolean): BalloonBuilder = this

  fun setShowCallout(show: Boolean): BalloonBuilder = this

  fun setHideOnLinkClick(hide: Boolean): BalloonBuilder = this

  fun setCloseButtonEnabled(enabled: Boolean): BalloonBuilder = this

  fun setHideOnCloseClick(hide: Boolean): BalloonBuilder = this
}

class ListPopup(private val title: String?, private val group: ActionGroup) {
  fun show(point: RelativePoint) =
    println("[popup] ${title.orEmpty()}: ${group.getChildren(null).joinToString { it.templatePresentation.text.orEmpty() }}")
}

class JBPopupFactory {
  enum class ActionSelectionAid { SPEEDSEARCH }

  fun createHtmlTextBalloonBuilder(htmlContent: String, messageType: MessageType, icon: Icon?): BalloonBuilder =
    BalloonBuilder("[balloon ${messageType.name}] $htmlContent")

  /**
   * The data context, selection aid and showDisabledActions are ignored here, whereas the
   * platform's factory uses them to build the popup.
   */
  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext, selectionAidMethod: ActionSelectionAid?,
                             showDisabledActions: Boolean): ListPopup = ListPopup(title, actionGroup)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
