// Stand-in for the IDE platform's PluginManagerCore: only what this project calls. The disabled
// plug-ins are the ids listed in <config>/disabled_plugins.txt, one a line.
package com.intellij.ide.plugins

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files

object PluginManagerCore {
  @JvmField
  val ULTIMATE_PLUGIN_ID: PluginId = PluginId.getId("com.intellij.modules.ultimate")

  @JvmStatic
  fun isDisabled(pluginId: PluginId): Boolean {
    val file = PathManager.getConfigDir().resolve("disabled_plugins.txt")
    return Files.isRegularFile(file) && Files.readAllLines(file).any { it.trim() == pluginId.idString }
  }
}
