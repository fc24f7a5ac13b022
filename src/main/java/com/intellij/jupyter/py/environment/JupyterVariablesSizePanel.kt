package com.intellij.jupyter.py.environment

import com.intellij.jupyter.py.environment.memory.MemoryFormatter
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Graphics
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * The size column's body: each known size written level with its row of the variables tree.
 */
internal class JupyterVariablesSizePanel(
  private val tree: javax.swing.JTree,
  private val rowsWithSizes: () -> List<Pair<Int, Long>>,
) : JPanel() {
  init {
    isOpaque = false
  }

  /** The texts shown, with their rows, for as long as the sizes stand. */
  fun sizeTexts(): List<Pair<Int, String>> = rowsWithSizes().map { (row, size) -> row to MemoryFormatter.formatBytes(size) }

  override fun getPreferredSize(): Dimension = Dimension(JBUI.scale(JupyterVariablesSizeDelegate.SIZE_COLUMN_WIDTH), tree.preferredSize.height)

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    g.color = UIUtil.getLabelInfoForeground()
    val metrics = g.fontMetrics
    for ((row, text) in sizeTexts()) {
      val bounds = tree.getRowBounds(row) ?: continue
      // The tree scrolls in its own viewport: rows are placed where they show, relative to this panel.
      val y = SwingUtilities.convertPoint(tree, 0, bounds.y, this).y
      g.drawString(text, width - metrics.stringWidth(text) - JBUI.scale(4), y + (bounds.height + metrics.ascent - metrics.descent) / 2)
    }
  }
}
