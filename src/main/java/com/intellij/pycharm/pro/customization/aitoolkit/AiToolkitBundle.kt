/*
 * Localized strings for the AI toolkit, looked up by key in the messages.AiToolkitBundle resource
 * bundle with params filled in.
 */
package com.intellij.pycharm.pro.customization.aitoolkit

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.AiToolkitBundle"

internal object AiToolkitBundle {
  private val bundle = DynamicBundle(AiToolkitBundle::class.java, BUNDLE)

  @Nls
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = bundle.getMessage(key, *params)
}
