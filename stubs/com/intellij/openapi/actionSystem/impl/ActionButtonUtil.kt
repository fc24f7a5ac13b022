// Stand-in for the IDE platform's ActionButtonUtil: only what this project calls. An action button
// is the component named by its action id.
package com.intellij.openapi.actionSystem.impl

import javax.swing.JComponent

object ActionButtonUtil {
  @JvmStatic
  fun findActionButtonById(component: JComponent, actionId: String): JComponent? {
    for (child in component.components) {
      if (child !is JComponent) continue
      if (child.name == actionId) return child
      findActionButtonById(child, actionId)?.let { return it }
    }
    return null
  }
}
