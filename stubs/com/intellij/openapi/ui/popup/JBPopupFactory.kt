// Stand-in for the IDE platform's balloons: only what this project calls. A balloon prints its
// type and text.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.ui.MessageType
import javax.swing.Icon
import javax.swing.JComponent

class Balloon(private val text: String, private val messageType: MessageType) {
  fun showInCenterOf(component: JComponent) = println("[balloon ${messageType.name}] $text")
}

class BalloonBuilder(private val text: String, private val messageType: MessageType) {
  fun createBalloon(): Balloon = Balloon(text, messageType)
}

class JBPopupFactory {
  fun createHtmlTextBalloonBuilder(htmlContent: String, messageType: MessageType, icon: Icon?): BalloonBuilder = BalloonBuilder(htmlContent, messageType)

  companion object {
    private val instance = JBPopupFactory()

    @JvmStatic
    fun getInstance(): JBPopupFactory = instance
  }
}
