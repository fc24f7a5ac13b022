package com.intellij.cwm.plugin.common.control.following

import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

val NEW_UI_TEXT_COLOR: Color = Color.WHITE

/** A strip above the editor that tells the state of the session, such as whom the user follows. */
interface StatePane {
  val view: JComponent

  companion object {
    fun createPane(): JPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply { isOpaque = true }
  }
}
