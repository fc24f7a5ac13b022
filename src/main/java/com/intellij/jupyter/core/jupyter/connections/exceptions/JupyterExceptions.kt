package com.intellij.jupyter.core.jupyter.connections.exceptions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

/** A failure to run notebook code. */
open class JupyterExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  /** Shows the error in its own way; false when it leaves that to the caller. */
  open fun customShowErrorToUser(): Boolean = false
}

/** The kernel that the notebook was connected to is gone from the server. */
class JupyterKernelDoesNotExistsException(message: String?, val notebookVirtualFile: BackedNotebookVirtualFile?) : JupyterExecutionException(message)

/** The server refused the credentials. */
class JupyterLoginException(message: String?, cause: Throwable? = null) : Exception(message, cause)
