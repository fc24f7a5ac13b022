// Stand-in for the IDE platform's ResourceUtil: only what this project calls.
package com.intellij.util

import java.io.InputStream

object ResourceUtil {
  /** The stream's text in UTF-8. */
  @JvmStatic
  fun loadText(stream: InputStream): String = String(stream.readAllBytes(), Charsets.UTF_8)
}
