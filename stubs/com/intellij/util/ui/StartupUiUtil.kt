// Stand-in for the IDE platform's StartupUiUtil: only what this project calls. The stand-in host
// runs the light Swing look and feel.
package com.intellij.util.ui

object StartupUiUtil {
  @JvmStatic
  val isDarkTheme: Boolean get() = false
}
