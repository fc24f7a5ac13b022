// Stand-in for the C++ language plug-in's message bundle: only what this project calls. Its texts
// are not here: a message is its key.
package com.jetbrains.cidr.lang

object CidrLangBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = key
}
