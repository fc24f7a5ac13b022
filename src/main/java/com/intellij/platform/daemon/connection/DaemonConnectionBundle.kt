/*
 * Localized strings for the daemon connection UI, looked up by key in the
 * messages.DaemonConnectionBundle resource bundle with params filled in.
 */
package com.intellij.platform.daemon.connection

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.DaemonConnectionBundle"

object DaemonConnectionBundle {
  private val bundle = DynamicBundle(DaemonConnectionBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = bundle.getMessage(key, *params)
}
