// Stand-in for the notebook editor's web view (the browser that shows outputs and widgets): only
// what this project calls. Nothing is rendered: each notebook editor's client prints and keeps
// the messages sent to it.
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

class JupyterWebViewClient private constructor() {
  val messages: MutableList<String> = CopyOnWriteArrayList()

  fun sendRawMessage(payload: ByteArray, isBinary: Boolean) = receive(if (isBinary) "${payload.size} bytes" else String(payload))

  suspend fun sendMessageToWebView(message: Any) = receive(message.javaClass.simpleName + " " + ObjectMapper().writeValueAsString(message))

  private fun receive(message: String) {
    println("[web view] $message")
    messages.add(message)
  }

  companion object {
    private val KEY = Key.create<JupyterWebViewClient>("JupyterWebViewClient")

    @Synchronized
    fun getOrNull(editor: Editor): JupyterWebViewClient? {
      if (NotebookCellLinesProvider.get(editor.document) == null) return null
      return editor.getUserData(KEY) ?: JupyterWebViewClient().also { editor.putUserData(KEY, it) }
    }
  }
}
