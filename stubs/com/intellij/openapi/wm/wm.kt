// Stand-in for the IDE platform's window-manager extension points and tool window ids: only what this project calls.
package com.intellij.openapi.wm

import com.intellij.openapi.extensions.ExtensionPointName

interface StatusBarWidgetFactory {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<StatusBarWidgetFactory> = ExtensionPointName("com.intellij.statusBarWidgetFactory")
  }
}

object ToolWindowId {
  const val DEBUG: String = "Debug"
}

class ToolWindowEP {
  @JvmField
  var id: String? = null

  @JvmField
  var factoryClass: String? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ToolWindowEP> = ExtensionPointName("com.intellij.toolWindow")
  }
}

interface WelcomeTabFactory {
  companion object {
    @JvmField
    val WELCOME_TAB_FACTORY_EP: ExtensionPointName<WelcomeTabFactory> = ExtensionPointName("com.intellij.welcomeTabFactory")
  }
}
