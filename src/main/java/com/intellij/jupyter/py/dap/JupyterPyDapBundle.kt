/*
 * Looks up the notebook debugger's localized strings in the JupyterPyDapBundle resource bundle and
 * fills in the given parameters.
 */
package com.intellij.jupyter.py.dap

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.JupyterPyDapBundle"

object JupyterPyDapBundle {
  private val bundle = DynamicBundle(JupyterPyDapBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
