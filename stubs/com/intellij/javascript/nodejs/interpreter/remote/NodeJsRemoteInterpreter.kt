// Stand-in for the Node.js plug-in's remote interpreters: only what this project calls. Every
// interpreter here is local.
package com.intellij.javascript.nodejs.interpreter.remote

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter

object NodeJsRemoteInterpreter {
  @JvmStatic
  fun isDocker(interpreter: NodeJsInterpreter): Boolean = false
}
