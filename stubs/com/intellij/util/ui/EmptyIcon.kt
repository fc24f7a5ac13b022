// Stand-in for the IDE platform's EmptyIcon: a blank icon of the given size.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

open class EmptyIcon(private val width: Int, private val height: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}

  override fun getIconWidth(): Int = width

  override fun getIconHeight(): Int = height

  companion object {
    @JvmField
    val ICON_16: Icon = EmptyIcon(16, 16)

    @JvmField
    val ICON_0: Icon = EmptyIcon(0, 0)

    /**
     * Unscaled here; the platform's create scales the size for the screen.
     */
    @JvmStatic
    fun create(size: Int): EmptyIcon = EmptyIcon(size, size)

    @JvmStatic
    fun create(width: Int, height: Int): EmptyIcon = EmptyIcon(width, height)
  }
}
