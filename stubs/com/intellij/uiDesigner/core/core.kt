// Stand-in for the GUI Designer's runtime layout (GridLayoutManager, GridConstraints, Spacer): only
// what this project calls. The grid is laid out by a GridBagLayout.
package com.intellij.uiDesigner.core

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JPanel

class Spacer : JPanel()

class GridConstraints(
  val row: Int, val column: Int, val rowSpan: Int, val colSpan: Int, val anchor: Int, val fill: Int,
  val hSizePolicy: Int, val vSizePolicy: Int,
  minimumSize: Dimension?, preferredSize: Dimension?, maximumSize: Dimension?, indent: Int, useParentLayout: Boolean,
) {
  companion object {
    const val ANCHOR_CENTER = 0
    const val FILL_NONE = 0
    const val FILL_HORIZONTAL = 1
    const val FILL_VERTICAL = 2
    const val FILL_BOTH = 3
    const val SIZEPOLICY_FIXED = 0
    const val SIZEPOLICY_CAN_SHRINK = 1
    const val SIZEPOLICY_CAN_GROW = 2
    const val SIZEPOLICY_WANT_GROW = 4
  }
}

class GridLayoutManager(rowCount: Int, columnCount: Int, private val margin: Insets, hGap: Int, vGap: Int) : GridBagLayout() {
  override fun addLayoutComponent(comp: Component, constraints: Any?) {
    val c = constraints as? GridConstraints ?: return super.addLayoutComponent(comp, constraints)
    super.addLayoutComponent(comp, GridBagConstraints().apply {
      gridx = c.column
      gridy = c.row
      gridwidth = c.colSpan
      gridheight = c.rowSpan
      fill = when (c.fill) {
        GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL
        GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL
        GridConstraints.FILL_BOTH -> GridBagConstraints.BOTH
        else -> GridBagConstraints.NONE
      }
      weightx = if (c.hSizePolicy and GridConstraints.SIZEPOLICY_CAN_GROW != 0) 1.0 else 0.0
      weighty = if (c.vSizePolicy and GridConstraints.SIZEPOLICY_CAN_GROW != 0) 1.0 else 0.0
      // Each cell gets the margin as its own insets, and the anchor, sizes and gaps go unused,
      // whereas the GUI Designer's manager puts the margin once around the whole grid.
      insets = margin
    })
  }
}
