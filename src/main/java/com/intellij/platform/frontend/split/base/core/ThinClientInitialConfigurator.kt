/*
 * Applies client settings after application initialization. On the first run it switches on the
 * tabbed welcome screen and records that in PropertiesComponent. On every run it sets the
 * idea.trust.disabled system property.
 */
package com.intellij.platform.frontend.split.base.core

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.wm.impl.welcomeScreen.FlatWelcomeFrame

internal class ThinClientInitialConfigurator : ApplicationInitializedListener {
  init {
    val application = ApplicationManager.getApplication()
    // Throwing ExtensionNotApplicableException from the constructor makes the platform skip this
    // listener, so headless and unit-test runs never change these settings.
    if (application.isHeadlessEnvironment || application.isUnitTestMode) {
      throw ExtensionNotApplicableException.create()
    }
  }

  override suspend fun execute() {
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val propertyComponent = application.getServiceAsync(PropertiesComponent::class.java)
    // getBoolean is false while the property is absent, so this branch runs only until the flag
    // write below stores true.
    if (!propertyComponent.getBoolean(INITIAL_CFG_PROPERTY)) {
      FlatWelcomeFrame.USE_TABBED_WELCOME_SCREEN = true
      propertyComponent.setValue(INITIAL_CFG_PROPERTY, true)
    }

    System.setProperty("idea.trust.disabled", true.toString())
  }
}
