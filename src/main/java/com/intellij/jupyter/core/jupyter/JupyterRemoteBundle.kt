/*
 * Looks up localized strings by key in the JupyterRemoteBundle resource bundle and fills each
 * message's placeholders with the given parameters.
 */
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NlsSafe
private const val BUNDLE = "messages.JupyterRemoteBundle"

object JupyterRemoteBundle {
  private val bundle = DynamicBundle(JupyterRemoteBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
