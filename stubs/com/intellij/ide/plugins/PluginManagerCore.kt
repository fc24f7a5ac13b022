// Stand-in for the IDE platform's PluginManagerCore: only what this project calls. There is no
// licence here: the ultimate plug-in, the paid part of the IDE, stays disabled (the free tier).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

object PluginManagerCore {
  @JvmField
  val ULTIMATE_PLUGIN_ID: PluginId = PluginId.getId("com.intellij.modules.ultimate")

  @JvmStatic
  fun isDisabled(pluginId: PluginId): Boolean = pluginId == ULTIMATE_PLUGIN_ID
}
