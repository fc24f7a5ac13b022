// Stand-in for the IDE platform's UIUtil: only what this project calls. Colors of the Swing look
// and feel.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.image.BufferedImage
import javax.swing.JComponent
import javax.swing.UIManager

object UIUtil {
  @JvmStatic
  fun getContextHelpForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  @JvmStatic
  fun getLabelInfoForeground(): Color = getContextHelpForeground()

  @JvmStatic
  fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color.WHITE

  /** The first component of the type among [parent] and its descendants, depth first. */
  @JvmStatic
  fun <T : Component> findComponentOfType(parent: JComponent?, type: Class<T>): T? {
    if (parent == null) return null
    if (type.isInstance(parent)) return type.cast(parent)
    return parent.components.filterIsInstance<JComponent>().firstNotNullOfOrNull { findComponentOfType(it, type) }
  }

  /** An image of the given size (at least 1x1, as BufferedImage needs). */
  @JvmStatic
  fun createImage(component: Component?, width: Int, height: Int, type: Int): BufferedImage =
    BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), type)
}
