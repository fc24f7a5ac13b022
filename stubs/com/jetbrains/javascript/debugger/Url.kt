// Stand-in for the JavaScript debugger's URLs (Url, Urls): only what this project calls. A URL
// kept decoded, written encoded on demand.
package com.jetbrains.javascript.debugger

import java.net.URI
import java.net.URLDecoder

class Url internal constructor(private val decoded: String) {
  /** Encoded, as a browser writes it. */
  fun toExternalForm(): String {
    val scheme = decoded.substringBefore(':', "")
    if (scheme.isEmpty()) return decoded
    val rest = decoded.substringAfter(':')
    return URI(scheme, rest.substringBefore('#'), rest.substringAfter('#', "").ifEmpty { null }).toASCIIString()
  }

  fun toDecodedForm(skipFragment: Boolean): String = if (skipFragment) decoded.substringBefore('#') else decoded

  override fun toString(): String = decoded
}

object Urls {
  @JvmStatic
  fun newFromIdea(url: String): Url = Url(url)

  @JvmStatic
  fun newFromEncoded(url: String): Url = Url(URLDecoder.decode(url.replace("+", "%2B"), Charsets.UTF_8))
}
