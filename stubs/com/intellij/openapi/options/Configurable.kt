// Stand-in for the IDE platform's Configurable: only what this project calls.
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JComponent

interface Configurable {
  fun getDisplayName(): String

  fun createComponent(): JComponent?

  fun isModified(): Boolean

  fun apply()

  fun reset() {}

  /**
   * Both points are typed Any here, while the platform's points hold ConfigurableEP beans.
   */
  companion object {
    @JvmField
    val APPLICATION_CONFIGURABLE: ExtensionPointName<Any> = ExtensionPointName("com.intellij.applicationConfigurable")

    @JvmField
    val PROJECT_CONFIGURABLE: ExtensionPointName<Any> = ExtensionPointName("com.intellij.projectConfigurable")
  }
}
