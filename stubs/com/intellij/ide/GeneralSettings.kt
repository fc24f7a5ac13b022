// Stand-in for the IDE platform's GeneralSettings: only what this project calls.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service
class GeneralSettings {
  @Volatile
  var showTipsOnStartup: Boolean = true

  companion object {
    @JvmStatic
    fun getInstance(): GeneralSettings = ApplicationManager.getApplication().getService(GeneralSettings::class.java)
  }
}
