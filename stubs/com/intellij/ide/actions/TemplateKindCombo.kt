// Stand-in for the IDE platform's TemplateKindCombo: only what this project calls. The kinds of
// file a new-file dialog offers, by presentable name.
package com.intellij.ide.actions

import com.intellij.openapi.ui.ComboBox
import javax.swing.Icon

class TemplateKindCombo : ComboBox<String>() {
  fun addItem(presentableName: String, icon: Icon?, templateName: String) = addItem(presentableName)
}
