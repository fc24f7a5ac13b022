// Stand-in for the IDE platform's JBUI: only what this project calls. No scaling.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object Borders {
    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }
}
