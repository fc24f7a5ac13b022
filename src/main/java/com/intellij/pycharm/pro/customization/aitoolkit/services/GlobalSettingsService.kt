package com.intellij.pycharm.pro.customization.aitoolkit.services

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service

/**
 * The AI toolkit's settings shared by all projects, kept in the application's properties.
 */
@Service(Service.Level.APP)
internal class GlobalSettingsService {
  /** Set once the helper-plugin promo has been shown, so it is not offered again. */
  var dontShowAgain: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(DONT_SHOW_AGAIN_KEY)
    set(value) = PropertiesComponent.getInstance().setValue(DONT_SHOW_AGAIN_KEY, value, false)

  private companion object {
    const val DONT_SHOW_AGAIN_KEY = "aitoolkit.helperPlugin.dontShowAgain"
  }
}
