// Stand-in for the IDE platform's ClientProperty: only what this project calls. Swing's client
// properties.
package com.intellij.ui

import javax.swing.JComponent

object ClientProperty {
  @JvmStatic
  fun isTrue(component: JComponent, key: Any): Boolean = component.getClientProperty(key) == true

  @JvmStatic
  fun put(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)

  @JvmStatic
  fun remove(component: JComponent, key: Any) = component.putClientProperty(key, null)
}
