// Stand-in for the IDE platform's DefaultUrlOpener: only what this project calls.
package com.intellij.ide.browsers.impl

import com.intellij.ide.browsers.BrowsersConfiguration
import com.intellij.ide.browsers.UrlOpener
import com.intellij.openapi.util.Conditions

class DefaultUrlOpener : UrlOpener() {
  fun openUrl(family: BrowsersConfiguration.BrowserFamily, url: String) =
    BrowsersConfiguration.launchBrowser(family, url, false, Conditions.alwaysTrue())
}
