package com.intellij.jupyter.py.variables.toolwindow.actions.utils

import com.intellij.openapi.components.Service

/** How the notebook variables are ordered. */
enum class JupyterVarsSortBy { NAME, TYPE, NONE }

/**
 * The order the user chose for the notebook variables of a project.
 */
@Service(Service.Level.PROJECT)
class JupyterVarsSortingOptionsState {
  var sortBy: JupyterVarsSortBy = JupyterVarsSortBy.NAME
  var areDataframesOnTop: Boolean = false
}
