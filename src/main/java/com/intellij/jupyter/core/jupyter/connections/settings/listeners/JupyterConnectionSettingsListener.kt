package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.util.messages.Topic

/** Hears about connection configurations removed or changed in the settings. */
interface JupyterConnectionSettingsListener {
  /**
   * The empty default bodies let a listener override only the event it cares about.
   */
  fun connectionRemoved(config: JupyterServerConfig) {}

  fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {}

  companion object {
    /**
     * Application-level topic, so subscribers anywhere in the IDE hear about configurations that
     * were removed or updated.
     */
    @Topic.AppLevel
    val JUPYTER_CONFIGS_TOPIC: Topic<JupyterConnectionSettingsListener> = Topic(JupyterConnectionSettingsListener::class.java)
  }
}
