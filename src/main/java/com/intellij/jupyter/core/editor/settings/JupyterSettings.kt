package com.intellij.jupyter.core.editor.settings

import com.intellij.jupyter.core.jupyter.editor.outputs.colorThemes.palettes.JupyterMatplotlibStyle
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The notebook settings (application level).
 */
@Service
class JupyterSettings {
  /** Whether the managed server's PYTHONPATH gets the project's source roots. */
  var includeSourceRootsToPythonPath: Boolean = true
  var matplotlibStyle: JupyterMatplotlibStyle = JupyterMatplotlibStyle.SYNCED_WITH_IDE_THEME
  var plotlyDarkTheme: Boolean = true
  var bokehDarkTheme: Boolean = true

  /** Whether a cell is debugged stepping into the user's own code only (justMyCode). */
  var isDebuggerStepIntoMyCodeOnly: Boolean = true
    private set

  fun setDebuggerStepIntoMyCodeOnly(value: Boolean) {
    isDebuggerStepIntoMyCodeOnly = value
  }

  companion object {
    @JvmStatic
    fun getInstance(): JupyterSettings = service()
  }
}
