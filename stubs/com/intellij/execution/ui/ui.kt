// Stand-in for the IDE platform's run consoles: only what this project calls. The console prints
// its process's text, and what it is given to print, to standard output.
package com.intellij.execution.ui

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable

interface ExecutionConsole

class TextConsole(handler: ProcessHandler?) : ConsoleView {
  init {
    handler?.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(text: String, outputType: ProcessOutputType) {
        if (outputType == ProcessOutputType.STDERR) System.err.print(text) else print(text)
        System.out.flush()
      }
    })
  }

  override fun print(text: String, contentType: ConsoleViewContentType) {
    print(text)
    System.out.flush()
  }

  override fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) = print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT)

  /** What is printed stays printed. */
  override fun clear() {}
}

class RunContentDescriptor(val executionConsole: ExecutionConsole?, val processHandler: ProcessHandler?, val displayName: String) : Disposable {
  override fun dispose() {}
}
