// Stand-in for the IDE platform's JBFont: only what this project calls. The label font of the
// Swing look and feel.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

class JBFont private constructor(font: Font) : Font(font) {
  fun biggerOn(size: Float): JBFont = JBFont(deriveFont(size2D + size))

  fun asBold(): JBFont = JBFont(deriveFont(BOLD))

  companion object {
    @JvmStatic
    fun label(): JBFont = JBFont(UIManager.getFont("Label.font"))

    @JvmStatic
    fun smallOrNewUiMedium(): JBFont = label().biggerOn(-1f)
  }
}
