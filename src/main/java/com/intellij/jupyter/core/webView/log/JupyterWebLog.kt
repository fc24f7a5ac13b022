package com.intellij.jupyter.core.webView.log

import com.intellij.openapi.diagnostic.logger

/** The log of the notebook web views' traffic. */
object JupyterWebLog {
  private val log = logger<JupyterWebLog>()

  fun info(message: () -> String) {
    if (log.isDebugEnabled) log.info(message())
  }

  fun warn(message: String) = log.warn(message)
}
