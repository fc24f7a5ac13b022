// Stand-in for the IDE platform's StatusBarActionManager: only what this project calls.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service
class StatusBarActionManager {
  companion object {
    @JvmStatic
    fun getInstance(): StatusBarActionManager = ApplicationManager.getApplication().getService(StatusBarActionManager::class.java)
  }
}
