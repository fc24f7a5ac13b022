// Stand-in for the IDE platform's ConsoleView and ConsoleViewContentType: only what this project
// calls.
package com.intellij.execution.ui

import com.intellij.execution.filters.HyperlinkInfo

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)

  fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?)

  fun clear()
}

class ConsoleViewContentType private constructor(val name: String) {
  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT")
  }
}

