// Stand-in for the JavaScript plug-in's message bundle: only what this project calls. Its texts
// are not here: a message is its key, with its parameters.
package com.intellij.lang.javascript

object JavaScriptBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
