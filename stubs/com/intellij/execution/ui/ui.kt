// Stand-in for the IDE platform's run consoles: only what this project calls. The console prints
// its process's text to standard output.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.Disposable

interface ExecutionConsole

class TextConsole(handler: ProcessHandler) : ExecutionConsole {
  init {
    handler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(text: String, outputType: ProcessOutputType) {
        if (outputType == ProcessOutputType.STDERR) System.err.print(text) else print(text)
        System.out.flush()
      }
    })
  }
}

class RunContentDescriptor(val executionConsole: ExecutionConsole?, val processHandler: ProcessHandler?, val displayName: String) : Disposable {
  override fun dispose() {}
}
