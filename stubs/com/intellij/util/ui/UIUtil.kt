// Stand-in for the IDE platform's UIUtil: only what this project calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.image.BufferedImage
import javax.swing.UIManager

object UIUtil {
  @JvmStatic
  fun getContextHelpForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  /** An image of the given size (at least 1x1, as BufferedImage needs). */
  @JvmStatic
  fun createImage(component: Component?, width: Int, height: Int, type: Int): BufferedImage =
    BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), type)
}
