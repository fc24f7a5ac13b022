// Stand-in for the HTTP client's message bundle: only what this project calls. Its texts are not
// here: a message is its key.
package com.intellij.httpClient.execution

object RestClientBundle {
  fun message(key: String, vararg params: Any?): String = key
}
