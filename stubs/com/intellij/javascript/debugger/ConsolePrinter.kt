// Stand-in for the JavaScript debugger's ConsolePrinter: only what this project calls. Prints what
// the page logs to the debug session's console.
package com.intellij.javascript.debugger

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.xdebugger.XDebugProcess

class ConsolePrinter(private val process: XDebugProcess, private val console: ConsoleView) {
  fun print(message: String) = console.print(message + "\n", ConsoleViewContentType.NORMAL_OUTPUT)
}
