// Stand-in for the IDE platform's settings of one browser (WebBrowserSettings,
// BrowserSpecificSettings) and its URL openers: only what this project calls.
package com.intellij.ide.browsers

import com.intellij.openapi.extensions.ExtensionPointName

class WebBrowserSettings(var path: String, var browserSpecificSettings: BrowserSpecificSettings?)

abstract class BrowserSpecificSettings {
  /** The parameters that every start of the browser gets. */
  abstract fun getParameters(): List<String>
}

abstract class UrlOpener {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<UrlOpener>("com.intellij.urlOpener")
  }
}
