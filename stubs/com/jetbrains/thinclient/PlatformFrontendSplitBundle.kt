// Stand-in for the split frontend's message bundle: only what this project calls. Its texts are
// not here: a message is its key, with its parameters.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
