// Stand-in for the Python plug-in's debug console: only what this project calls.
package com.jetbrains.python.console

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.execution.ui.TextConsole
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class PythonConsoleView {
  var isInitialized: Boolean = false
    private set

  fun initialized() {
    isInitialized = true
  }
}

class PythonDebugLanguageConsoleView : ExecutionConsole {
  val pydevConsoleView: PythonConsoleView = PythonConsoleView()

  fun initialized() = pydevConsoleView.initialized()

  /** From now on the console prints the process's text. */
  fun attachToProcess(processHandler: ProcessHandler) {
    TextConsole(processHandler)
  }
}

class PyDebugConsoleBuilder(private val project: Project, private val sdk: Sdk?) {
  fun getConsole(): ExecutionConsole = PythonDebugLanguageConsoleView()
}
