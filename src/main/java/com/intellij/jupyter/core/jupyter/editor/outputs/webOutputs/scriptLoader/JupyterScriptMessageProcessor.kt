package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models.SourceScriptRequest

/** Handles the script loader messages of one web view. */
class JupyterScriptMessageProcessor(val scriptManager: JupyterWidgetScriptManager?)

/**
 * The widget scripts of a web view: whether the front end can load them from the internet, whether
 * it is ready, and the scripts it asked for.
 */
class JupyterWidgetScriptManager {
  @Volatile
  var isOnline: Boolean = false
    private set

  @Volatile
  var isFrontEndReady: Boolean = false
    private set

  val requestedScripts: MutableList<SourceScriptRequest> = java.util.concurrent.CopyOnWriteArrayList()

  fun setIsOnline(isOnline: Boolean) {
    this.isOnline = isOnline
  }

  fun initFrontEnd() {
    isFrontEndReady = true
  }

  fun onRequestWidgetScript(request: SourceScriptRequest) {
    requestedScripts.add(request)
  }
}
