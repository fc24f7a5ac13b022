// Stand-in for the IDE platform's EditorNotificationProvider: only what this project calls.
package com.intellij.ui

import com.intellij.openapi.extensions.ExtensionPointName

interface EditorNotificationProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EditorNotificationProvider> = ExtensionPointName("com.intellij.editorNotificationProvider")
  }
}
