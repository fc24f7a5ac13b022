// Stand-in for the IDE platform's JB Swing components: only what this project calls. Plain Swing.
package com.intellij.ui.components

import javax.swing.JCheckBox
import javax.swing.JLabel

open class JBCheckBox(text: String? = null) : JCheckBox(text)

open class JBLabel(text: String = "") : JLabel(text)
