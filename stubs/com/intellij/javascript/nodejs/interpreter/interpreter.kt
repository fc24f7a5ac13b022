// Stand-in for the Node.js plug-in's interpreters: only what this project calls. A project's
// interpreter is the `node` found on the PATH.
package com.intellij.javascript.nodejs.interpreter

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

open class NodeJsInterpreter(val interpreterSystemDependentPath: String)

@Service(Service.Level.PROJECT)
class NodeJsInterpreterManager {
  val interpreter: NodeJsInterpreter? get() = PathEnvironmentVariableUtil.findInPath("node")?.let { NodeJsInterpreter(it.path) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NodeJsInterpreterManager = project.service()
  }
}
