/*
 * Looks up localized Qt messages by key in the QtBundle resource bundle; @JvmStatic lets Java call
 * message statically.
 */
package com.intellij.qt.common

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.QtBundle"

object QtBundle {
  private val bundle = DynamicBundle(QtBundle::class.java, BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
