// Stand-in for the chart library's Swing panel: only what this project calls. It keeps the plot's
// spec and draws nothing (no chart renderer here).
package org.jetbrains.letsPlot.awt.plot.swing

import javax.swing.JPanel

class SwingPlotPanel(
  val processedSpec: Map<String, Any>, preserveAspectRatio: Boolean, preferredSizeFromPlot: Boolean, repaintDelay: Int,
  computationMessagesHandler: (List<String>) -> Unit,
) : JPanel()
