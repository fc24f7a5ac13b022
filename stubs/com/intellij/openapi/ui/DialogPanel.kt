// Stand-in for the IDE platform's DialogPanel: only what this project calls. A Swing panel.
package com.intellij.openapi.ui

import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.border.Border

open class DialogPanel : JPanel() {
  fun withBorder(border: Border): DialogPanel = apply { this.border = border }

  fun withPreferredWidth(width: Int): DialogPanel = apply { preferredSize = Dimension(width, preferredSize.height) }

  fun withMinimumWidth(width: Int): DialogPanel = apply { minimumSize = Dimension(width, minimumSize.height) }

  fun withMaximumWidth(width: Int): DialogPanel = apply { maximumSize = Dimension(width, maximumSize.height) }

  fun withMinimumHeight(height: Int): DialogPanel = apply { minimumSize = Dimension(minimumSize.width, height) }
}
