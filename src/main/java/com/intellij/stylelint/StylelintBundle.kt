/*
 * Looks up localized stylelint messages by key in the StylelintBundle resource bundle; @JvmStatic
 * exposes message as a static method to Java.
 */
package com.intellij.stylelint

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.StylelintBundle"

object StylelintBundle {
  private val bundle = DynamicBundle(StylelintBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
