// Part of the stand-in host: the one reader of standard input, shared by the launcher's command
// loop and the dialogs that ask the user for an answer.
package com.intellij.idea

import java.io.BufferedReader
import java.io.InputStreamReader

object StandardInput {
  private var reader: BufferedReader? = null

  /** Reads from another source from now on (the launcher reads System.in). */
  @JvmStatic
  @Synchronized
  fun use(source: BufferedReader) {
    reader = source
  }

  /** The next line, or null at the end of input. */
  @JvmStatic
  @Synchronized
  fun readLine(): String? = (reader ?: BufferedReader(InputStreamReader(System.`in`)).also { reader = it }).readLine()
}
