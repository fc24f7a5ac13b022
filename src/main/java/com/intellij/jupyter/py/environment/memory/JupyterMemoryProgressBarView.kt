package com.intellij.jupyter.py.environment.memory

import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Very small Swing container that holds a single content component.
 * Its job is just to provide a panel with:
 *  * BorderLayout so we can attach exactly one child.
 *  * An overridden preferred height so the progress bar is slim.
 */
class JupyterMemoryProgressBarView : JPanel(BorderLayout()) {
  // Non-opaque so the panel blends with whatever is behind it.
  init { isOpaque = false }

  /**
   * Current embedded chart (or any component). When assigned, we clear the previous one and add the new component to the center of the layout.
   */
  internal var content: JComponent? = null
    set(value) {
      // The equality check stops a reassignment of the same chart from removing and re-adding it;
      // removeAll keeps at most one child.
      if (field != value) {
        removeAll()
        field = value
        if (value != null) add(value, BorderLayout.CENTER)
      }
    }

  /**
   * Fix the preferred height to 8 px (scaled for HiDPI). Width is whatever the base preferred size says.
   * Returning a dimension here is a common Swing technique: layout managers will respect preferredSize when they can.
   */
  override fun getPreferredSize(): Dimension {
    val base = super.getPreferredSize()
    // Scaled for HiDPI, e.g. 16 px at a 2x scale; width still comes from the layout.
    val h = JBUI.scale(8)
    return Dimension(base.width, h)
  }
}
