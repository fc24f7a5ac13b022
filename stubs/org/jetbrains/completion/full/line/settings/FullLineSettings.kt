// Stand-in for the full-line completion plug-in's settings: only what this project calls. Whether
// full-line completion is on (as it is by default), kept in the application's properties.
package org.jetbrains.completion.full.line.settings

import com.intellij.ide.util.PropertiesComponent

class FullLineSettings {
  var isEnabled: Boolean
    get() = PropertiesComponent.getInstance().getBoolean("full.line.enabled", true)
    set(value) = PropertiesComponent.getInstance().setValue("full.line.enabled", value, true)

  companion object {
    private val instance = FullLineSettings()

    @JvmStatic
    fun getInstance(): FullLineSettings = instance
  }
}
