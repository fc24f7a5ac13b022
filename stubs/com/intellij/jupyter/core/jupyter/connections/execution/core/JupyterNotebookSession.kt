// Stand-in for the kernel execution's notebook session: only what this project calls. A running
// kernel: it runs code and gives the text the code printed, or throws the kernel's error. No kernel
// runs here: whoever plays one (a test) implements it and sets it on the notebook's
// JupyterExecutionManager.
package com.intellij.jupyter.core.jupyter.connections.execution.core

interface JupyterNotebookSession {
  suspend fun execute(code: String): String
}
