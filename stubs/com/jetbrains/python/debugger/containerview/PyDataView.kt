// Stand-in for the Python plug-in's data view: only what this project calls. Showing a value
// prints its name and type.
package com.jetbrains.python.debugger.containerview

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.PyDebugValue

@Service(Service.Level.PROJECT)
class PyDataView {
  fun show(value: PyDebugValue) = println("[data view] ${value.name}: ${value.getType()}")

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PyDataView = project.service()
  }
}
