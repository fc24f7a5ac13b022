package com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Told by the notebook editor when its kernel session starts and when the color scheme changes, so
 * the kernel's chart libraries can follow the IDE's theme.
 */
interface JupyterThemeChangedListener {
  suspend fun colorSchemeChanged(editor: Editor, session: JupyterNotebookSession?, newColorScheme: EditorColorsScheme?)

  suspend fun setupTheme(editor: Editor, session: JupyterNotebookSession?)

  companion object {
    val EP_NAME: ExtensionPointName<JupyterThemeChangedListener> = ExtensionPointName("com.intellij.jupyter.core.jupyterThemeChangedListener")
  }
}
