/*
 * Looks up localized Code With Me messages in messages.CodeWithMeCommonBundle and fills in their
 * placeholders.
 */
package com.intellij.cwm.plugin.common

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CodeWithMeCommonBundle"

object CodeWithMeCommonBundle {
  private val bundle = DynamicBundle(CodeWithMeCommonBundle::class.java, BUNDLE)

  /**
   * The annotation ties the key to the bundle; params fill {0}, {1} and so on, in order.
   */
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = bundle.getMessage(key, *params)
}
