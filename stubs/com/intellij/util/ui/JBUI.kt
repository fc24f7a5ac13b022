// Stand-in for the IDE platform's JBUI: only what this project calls. No scaling: sizes are pixels.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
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

    @JvmStatic
    fun empty(): Border = empty(0)

    @JvmStatic
    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createMatteBorder(top, left, bottom, right, color)

    @JvmStatic
    fun customLine(color: Color, thickness: Int): Border = customLine(color, thickness, thickness, thickness, thickness)
  }

  object CurrentTheme {
    object Toolbar {
      @JvmStatic
      fun horizontalToolbarInsets(): Insets? = Insets(2, 2, 2, 2)
    }

    object Editor {
      @JvmField
      val BORDER_COLOR: Color = Color.GRAY
    }
  }
}
