/*
 * Looks up localized PyO3 messages by key in the Pyo3RustBundle resource bundle, formatting the
 * given parameters into them.
 */
package com.intellij.python.pro.rust

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.Pyo3RustBundle"

internal object Pyo3RustBundle {
  private val bundle = DynamicBundle(Pyo3RustBundle::class.java, BUNDLE)

  @Nls
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = bundle.getMessage(key, *params)
}
