package com.intellij.jupyter.py.environment.frame.parser

import com.intellij.jupyter.py.variables.toolwindow.actions.utils.JupyterVarsSortBy
import com.jetbrains.python.debugger.PyDebugValue

object JupyterRuntimeVariablesSortingUtils {
  private val DATAFRAME_TYPES = setOf("DataFrame", "GeoDataFrame")

  /**
   * The variables in the chosen order (stable: equal ones keep their order), data frames first
   * when asked.
   */
  fun sort(values: List<PyDebugValue>, sortBy: JupyterVarsSortBy, areDataframesOnTop: Boolean): List<PyDebugValue> {
    val sorted = when (sortBy) {
      JupyterVarsSortBy.NAME -> values.sortedBy { it.name.lowercase() }
      JupyterVarsSortBy.TYPE -> values.sortedBy { it.getType().orEmpty() }
      JupyterVarsSortBy.NONE -> values
    }
    return if (areDataframesOnTop) sorted.sortedByDescending { it.getType() in DATAFRAME_TYPES } else sorted
  }
}
