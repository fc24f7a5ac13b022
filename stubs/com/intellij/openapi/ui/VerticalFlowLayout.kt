// Stand-in for the IDE platform's VerticalFlowLayout: only what this project calls. Visible
// components top to bottom, as wide as the container when filling horizontally.
package com.intellij.openapi.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

/**
 * Alignment and fillVertically are never read here, unlike the platform's layout, which uses them
 * to place the components.
 */
class VerticalFlowLayout(
  private val alignment: Int, private val hGap: Int, private val vGap: Int, private val fillHorizontally: Boolean, private val fillVertically: Boolean,
) : LayoutManager {
  override fun addLayoutComponent(name: String?, comp: Component?) {}

  override fun removeLayoutComponent(comp: Component?) {}

  override fun preferredLayoutSize(parent: Container): Dimension = size(parent) { it.preferredSize }

  override fun minimumLayoutSize(parent: Container): Dimension = size(parent) { it.minimumSize }

  override fun layoutContainer(parent: Container) {
    val insets = parent.insets
    val width = parent.width - insets.left - insets.right - 2 * hGap
    var y = insets.top + vGap
    for (component in parent.components.filter { it.isVisible }) {
      val size = component.preferredSize
      component.setBounds(insets.left + hGap, y, if (fillHorizontally) width else minOf(size.width, width), size.height)
      y += size.height + vGap
    }
  }

  private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
    val sizes = parent.components.filter { it.isVisible }.map(of)
    val insets = parent.insets
    return Dimension((sizes.maxOfOrNull { it.width } ?: 0) + insets.left + insets.right + 2 * hGap,
                     sizes.sumOf { it.height + vGap } + vGap + insets.top + insets.bottom)
  }
}
