// Stand-in for the IDE platform's SingleComponentCenteringLayout: only what this project calls.
// Lays its one child out at its preferred size, no bigger than the parent's inner area, centered.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

class SingleComponentCenteringLayout : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container): Dimension = withInsets(parent) { it.preferredSize }

  override fun minimumLayoutSize(parent: Container): Dimension = withInsets(parent) { it.minimumSize }

  override fun layoutContainer(parent: Container) {
    val child = parent.components.firstOrNull() ?: return
    val insets = parent.insets
    val width = parent.width - insets.left - insets.right
    val height = parent.height - insets.top - insets.bottom
    val preferred = child.preferredSize
    val w = preferred.width.coerceIn(0, width.coerceAtLeast(0))
    val h = preferred.height.coerceIn(0, height.coerceAtLeast(0))
    child.setBounds(insets.left + (width - w) / 2, insets.top + (height - h) / 2, w, h)
  }

  private fun withInsets(parent: Container, size: (Component) -> Dimension): Dimension {
    val child = parent.components.firstOrNull()?.let(size) ?: Dimension()
    val insets = parent.insets
    return Dimension(child.width + insets.left + insets.right, child.height + insets.top + insets.bottom)
  }
}
