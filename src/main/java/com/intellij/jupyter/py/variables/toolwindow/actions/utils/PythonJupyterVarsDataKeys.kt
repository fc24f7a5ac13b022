package com.intellij.jupyter.py.variables.toolwindow.actions.utils

import com.intellij.jupyter.py.variables.toolwindow.ui.PythonJupyterVariableViewPanel
import com.intellij.openapi.actionSystem.DataKey

object PythonJupyterVarsDataKeys {
  /** The notebook variables panel that the action works in. */
  val PANEL: DataKey<PythonJupyterVariableViewPanel> = DataKey.create("PythonJupyterVariableViewPanel")
}
