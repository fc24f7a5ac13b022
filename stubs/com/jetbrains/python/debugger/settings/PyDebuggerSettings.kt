// Stand-in for the Python plug-in's debugger settings: only what this project calls.
package com.jetbrains.python.debugger.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.python.debugger.PyUserTypeRenderer

/**
 * Held only in memory; the plug-in persists these settings.
 */
@Service
class PyDebuggerSettings {
  var isDebugpyLoggingEnabled: Boolean = false
  var simplifiedView: Boolean = true
  var watchReturnValues: Boolean = false
  val userTypeRenderers: MutableList<PyUserTypeRenderer> = mutableListOf()

  fun isSimplifiedView(): Boolean = simplifiedView

  companion object {
    @JvmStatic
    fun getInstance(): PyDebuggerSettings = service()
  }
}
