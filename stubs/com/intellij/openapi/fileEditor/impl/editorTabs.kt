// Stand-in for the IDE platform's editor tab providers: only what this project calls.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.extensions.ExtensionPointName

interface EditorTabTitleProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EditorTabTitleProvider> = ExtensionPointName("com.intellij.editorTabTitleProvider")
  }
}

interface EditorTabColorProvider {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EditorTabColorProvider> = ExtensionPointName("com.intellij.editorTabColorProvider")
  }
}
