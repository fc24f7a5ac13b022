// Stand-in for the IDE platform's FormBuilder: only what this project calls. One row a component,
// its label (mnemonic marks dropped) on the left and pointing at it.
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class FormBuilder {
  private val panel = JPanel(GridBagLayout())
  private var row = 0

  fun addLabeledComponent(label: String, component: JComponent): FormBuilder {
    panel.add(JLabel(label.replace("&", "")).also { it.labelFor = component }, GridBagConstraints().also { it.gridy = row; it.anchor = GridBagConstraints.WEST })
    panel.add(component, GridBagConstraints().also { it.gridy = row++; it.gridx = 1; it.weightx = 1.0; it.fill = GridBagConstraints.HORIZONTAL })
    return this
  }

  fun getPanel(): JPanel = panel

  companion object {
    @JvmStatic
    fun createFormBuilder(): FormBuilder = FormBuilder()
  }
}
