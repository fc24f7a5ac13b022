// Stand-in for the IDE platform's ActionLink: only what this project calls. A button that runs
// its action when clicked.
package com.intellij.ui.components

import java.awt.event.ActionEvent
import javax.swing.JButton

class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
  init {
    addActionListener(perform)
  }
}
