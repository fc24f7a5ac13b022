// Stand-in for the C++ language plug-in's OCListWithEmptyItemHintRenderer: only what this project
// calls. An empty item shows the hint.
package com.jetbrains.cidr.lang.ui

import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JList

class OCListWithEmptyItemHintRenderer(private val hint: String) : DefaultListCellRenderer() {
  override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean): Component =
    super.getListCellRendererComponent(list, if (value == "") hint else value, index, selected, focused)
}
