/*
 * Resolves keys of the messages.DatabaseBundle resource bundle into localized text, either right
 * away or through a supplier that resolves it later.
 */
package com.intellij.database

import com.intellij.DynamicBundle
import java.util.function.Supplier
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.DatabaseBundle"

object DatabaseBundle {
  private val bundle = DynamicBundle(DatabaseBundle::class.java, BUNDLE)

  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)

  /**
   * The returned supplier resolves the text only when it is read.
   */
  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> =
    bundle.getLazyMessage(key, *params)
}
