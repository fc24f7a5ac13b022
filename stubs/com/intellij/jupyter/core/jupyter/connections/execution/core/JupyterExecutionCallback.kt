// Stand-in for the kernel execution's callback: only what this project calls. It is told the text
// that a cell's run printed.
package com.intellij.jupyter.core.jupyter.connections.execution.core

interface JupyterExecutionCallback {
  fun onOutput(text: String) {}
}
