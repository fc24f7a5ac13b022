// Stand-in for the JavaScript debugger's JsFileUtil: only what this project calls. The IDE writes
// URLs decoded, the browser encoded.
package com.intellij.javascript.debugger.impl

import com.jetbrains.javascript.debugger.Urls

object JsFileUtil {
  @JvmStatic
  fun convertToIdeaUrl(url: String): String = Urls.newFromEncoded(url).toDecodedForm(false)

  @JvmStatic
  fun convertToBrowserUrl(url: String): String = Urls.newFromIdea(url).toExternalForm()

  /** The URL without its query: "file:///a.js?v=2" gives "file:///a.js". */
  @JvmStatic
  fun trimUrlParameters(url: String): String = url.substringBefore('?')
}
