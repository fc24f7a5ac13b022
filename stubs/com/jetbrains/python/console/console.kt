// Stand-in for the Python plug-in's debug console: only what this project calls.
package com.jetbrains.python.console

class PythonConsoleView {
  var isInitialized: Boolean = false
    private set

  fun initialized() {
    isInitialized = true
  }
}

class PythonDebugLanguageConsoleView {
  val pydevConsoleView: PythonConsoleView = PythonConsoleView()

  fun initialized() = pydevConsoleView.initialized()
}
