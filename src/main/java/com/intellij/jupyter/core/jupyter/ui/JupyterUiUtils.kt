/*
 * Shows HTML text in a balloon centered on a component, and turns an error into readable text.
 */
package com.intellij.jupyter.core.jupyter.ui

import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.JBPopupFactory
import javax.swing.JComponent

/**
 * Each style maps to the platform message type that colors the balloon.
 */
enum class BalloonStyle(val messageType: MessageType) { INFO(MessageType.INFO), WARNING(MessageType.WARNING), ERROR(MessageType.ERROR) }

fun JComponent.showBalloon(text: String, balloonStyle: BalloonStyle) =
  JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(text, balloonStyle.messageType, null).createBalloon().showInCenterOf(this)

/** The error's message, or its kind when it has none. */
fun Throwable.toPresentableText(): String = message ?: javaClass.simpleName
