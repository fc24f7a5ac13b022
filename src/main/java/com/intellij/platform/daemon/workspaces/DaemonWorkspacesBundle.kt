/*
 * Localized strings for daemon workspaces, looked up by key in the messages.DaemonWorkspacesBundle
 * resource bundle with params filled in.
 */
package com.intellij.platform.daemon.workspaces

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.DaemonWorkspacesBundle"

object DaemonWorkspacesBundle {
  private val bundle = DynamicBundle(DaemonWorkspacesBundle::class.java, BUNDLE)

  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = bundle.getMessage(key, *params)
}
