// Stand-in for the IDE platform's BrowserUtil: only what this project calls. No browser is opened:
// the address is printed.
package com.intellij.ide

import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) = println("[browse] $url")

  @JvmStatic
  fun browse(uri: URI) = browse(uri.toString())
}
