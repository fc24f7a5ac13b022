/*
 * Localized strings for the Python DAP debugger, looked up by key in messages.PythonDapBundle with
 * params filled in.
 */
package com.intellij.python.dap

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PythonDapBundle"

object PythonDapBundle {
  private val bundle = DynamicBundle(PythonDapBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = bundle.getMessage(key, *params)
}
