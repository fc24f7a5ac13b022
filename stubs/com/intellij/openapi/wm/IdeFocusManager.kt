// Stand-in for the IDE platform's IdeFocusManager: only what this project calls. Nothing is shown,
// so nothing takes the focus.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component

class IdeFocusManager {
  fun requestFocusInProject(c: Component, project: Project?) {}

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getInstance(project: Project?): IdeFocusManager = instance
  }
}
