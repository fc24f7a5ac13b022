// Stand-in for the IDE platform's PluginAdvertiserEditorNotificationProvider: only what this project calls.
package com.intellij.openapi.updateSettings.impl.pluginsAdvertisement

import com.intellij.ui.EditorNotificationProvider

class PluginAdvertiserEditorNotificationProvider : EditorNotificationProvider
