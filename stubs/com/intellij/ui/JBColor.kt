// Stand-in for the IDE platform's JBColor and ColorUtil: only what this project calls. The theme is
// bright when the Swing look and feel's panel background is.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

class JBColor(regular: Int, dark: Int) : Color(if (isBright()) regular else dark) {
  companion object {
    @JvmStatic
    fun isBright(): Boolean {
      val background = UIManager.getColor("Panel.background") ?: return true
      return (background.red * 299 + background.green * 587 + background.blue * 114) / 1000 >= 128
    }

    /** The look and feel's color of that name, else [default]. */
    @JvmStatic
    fun namedColor(name: String, default: Color): Color = UIManager.getColor(name) ?: default
  }
}

object ColorUtil {
  /** RRGGBB */
  @JvmStatic
  fun toHex(color: Color): String = "%02x%02x%02x".format(color.red, color.green, color.blue)
}
