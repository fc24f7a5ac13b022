// Stand-in for the IDE platform's ScrollPaneFactory: only what this project calls.
package com.intellij.ui

import java.awt.Component
import javax.swing.JScrollPane

object ScrollPaneFactory {
  @JvmStatic
  fun createScrollPane(view: Component, withoutBorder: Boolean): JScrollPane = JScrollPane(view).apply {
    if (withoutBorder) border = null
  }
}
