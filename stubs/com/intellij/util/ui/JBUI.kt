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
    fun empty(topAndBottom: Int, leftAndRight: Int): Border = empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight)

    @JvmStatic
    fun emptyLeft(offset: Int): Border = empty(0, offset, 0, 0)

    @JvmStatic
    fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createMatteBorder(top, left, bottom, right, color)

    @JvmStatic
    fun customLine(color: Color, thickness: Int): Border = customLine(color, thickness, thickness, thickness, thickness)
  }

  /**
   * Fixed colors and insets here; the platform takes these from the current theme, so they change
   * with it.
   */
  object CurrentTheme {
    object Toolbar {
      @JvmStatic
      fun horizontalToolbarInsets(): Insets? = Insets(2, 2, 2, 2)
    }

    object Editor {
      @JvmField
      val BORDER_COLOR: Color = Color.GRAY
    }

    object SearchOption {
      @JvmField
      val BUTTON_SELECTED_PRESSED_BACKGROUND: Color = Color(0x3574F0)
    }

    object Link {
      object Foreground {
        @JvmField
        val ENABLED: Color = Color(0x2E55A3)
      }
    }

    object ProgressBar {
      @JvmField
      val WARNING: Color = Color(0xC27D04)
      @JvmField
      val WARNING_END: Color = Color(0xF2C55C)
      @JvmField
      val FAILED: Color = Color(0xDB3B4B)
      @JvmField
      val FAILED_END: Color = Color(0xF58C96)
    }
  }
}
