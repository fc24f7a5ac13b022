// Stand-in for the IDE platform's TwoSideComponent: only what this project calls. One component
// on the left, one on the right.
package com.intellij.ui.components

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class TwoSideComponent(left: JComponent, right: JComponent) : JPanel(BorderLayout()) {
  init {
    add(left, BorderLayout.WEST)
    add(right, BorderLayout.EAST)
  }
}
