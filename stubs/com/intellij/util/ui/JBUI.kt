// Stand-in for the IDE platform's JBUI: only what this project calls. No scaling: sizes are pixels.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  @JvmStatic
  fun scale(size: Int): Int = size

  object Borders {
    @JvmStatic
    fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)

    @JvmStatic
    fun empty(offset: Int): Border = empty(offset, offset, offset, offset)
  }
}
