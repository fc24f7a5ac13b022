// Stand-in for the IDE platform's PluginsAdvertiser: only what this project calls. There is no
// plug-in repository here: installAndEnable prints the plug-in ids it was asked for and, with
// nothing to download, reports success.
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project

object PluginsAdvertiser {
  @JvmStatic
  fun installAndEnable(project: Project?, pluginIds: Set<PluginId>, onSuccess: Runnable) {
    println("[plugins advertiser] install and enable: ${pluginIds.joinToString()}")
    onSuccess.run()
  }
}
