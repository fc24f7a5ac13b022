// Stand-in for the IDE platform's ApplicationBundle: only what this project calls. The platform's
// texts are not here: a message is its key, with its parameters.
package com.intellij.openapi.application

object ApplicationBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
