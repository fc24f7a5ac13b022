package com.intellij.pycharm.pro.customization.aitoolkit.services

import com.intellij.openapi.extensions.PluginId

/**
 * What the AI toolkit promotes: the AI Agents Debugger plug-in.
 */
internal object Requirements {
  val pluginId: PluginId = PluginId.getId("com.intellij.ml.llm.agents.debugger")
}
