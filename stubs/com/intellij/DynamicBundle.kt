// Stand-in for the IDE platform's DynamicBundle: only what this project calls. Reads the
// .properties bundle from the class path and formats its messages with MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

open class DynamicBundle(private val bundleClass: Class<*>, private val pathToBundle: String) {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.classLoader) }

  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern.replace("''", "'") else MessageFormat(pattern).format(params)
  }

  fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }

  fun messageOrNull(key: String, vararg params: Any?): String? = if (bundle.containsKey(key)) getMessage(key, *params) else null

  fun containsKey(key: String): Boolean = bundle.containsKey(key)
}
