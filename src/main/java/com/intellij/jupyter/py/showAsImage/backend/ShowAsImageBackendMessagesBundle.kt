/*
 * Looks up the show-as-image backend's localized texts by key from its message bundle and fills in
 * the given parameters.
 */
package com.intellij.jupyter.py.showAsImage.backend

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.ShowAsImageBackendMessagesBundle"

object ShowAsImageBackendMessagesBundle {
  private val bundle = DynamicBundle(ShowAsImageBackendMessagesBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
