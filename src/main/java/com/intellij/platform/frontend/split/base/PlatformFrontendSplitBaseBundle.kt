/*
 * Localized strings for the split frontend base, looked up by key in
 * messages.PlatformFrontendSplitBaseBundle.
 */
package com.intellij.platform.frontend.split.base

import com.intellij.DynamicBundle
import com.intellij.openapi.util.NlsSafe
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NlsSafe
private const val BUNDLE = "messages.PlatformFrontendSplitBaseBundle"

object PlatformFrontendSplitBaseBundle {
  private val bundle = DynamicBundle(PlatformFrontendSplitBaseBundle::class.java, BUNDLE)

  /**
   * params are non-null Any here, so a null argument does not compile.
   */
  @Nls
  fun message(
    @PropertyKey(resourceBundle = BUNDLE) key: String,
    vararg params: Any,
  ): String = bundle.getMessage(key, *params)
}
