/*
 * Buffers added and removed outputs by output id until `inlaysChanged` flushes them as one
 * `UpdateOutputs` message, sent to the web view in the background. Adding, removing and flushing
 * are synchronized on the instance, so a flush never sees a half-made change.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.webView.log.JupyterWebLog
import com.intellij.jupyter.core.webView.messages.Output
import com.intellij.jupyter.core.webView.messages.UpdateOutputs
import com.intellij.notebooks.visualization.InlaysChangedListener
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class JupyterPreviewOutputsBuffer(private val webViewClient: JupyterWebViewClient) : InlaysChangedListener {
  private val outputs = LinkedHashMap<String, NodeToIndex>()
  private val outputsToRemove = LinkedHashSet<String>()

  private data class NodeToIndex(val node: String, val index: Int, val isTrusted: Boolean)

  @Synchronized
  override fun inlaysChanged() {
    // With nothing pending, no message is sent.
    if (outputs.isEmpty() && outputsToRemove.isEmpty()) return

    val idToOutput = outputs.map { (outputId, nodeWithIndex) ->
      Output(outputId, stringOutputToJson(nodeWithIndex.node), nodeWithIndex.index, nodeWithIndex.isTrusted)
    }
    val message = UpdateOutputs(outputsToRemove.toTypedArray(), idToOutput.toTypedArray())
    JupyterWebLog.info {
      """
      |Send update outputs command:
      |Removed: ${outputsToRemove.joinToString(", ")}
      |Added: ${outputs.entries.joinToString(", ") { (k, v) -> "$k ${v.index}" }}
    """.trimMargin()
    }
    // The message holds arrays built above, so clearing the buffers next does not change what is
    // sent.
    launchBackground { webViewClient.sendMessageToWebView(message) }

    outputs.clear()
    outputsToRemove.clear()
  }

  private fun stringOutputToJson(data: String): JsonNode {
    // Malformed JSON throws here, inside the flush, before the buffers are cleared.
    return jackson.readTree(data)
  }

  @Synchronized
  fun addOutput(outputId: String, output: String, ordinal: Int, isTrusted: Boolean) {
    // A repeated id replaces the pending entry but keeps its first insertion position.
    outputs[outputId] = NodeToIndex(output, ordinal, isTrusted)
  }

  @Synchronized
  fun removeOutput(outputId: String) {
    // An output added and removed between flushes is never sent; only ids not pending are queued
    // for removal.
    if (outputs.containsKey(outputId)) {
      outputs.remove(outputId)
    }
    else {
      outputsToRemove.add(outputId)
    }
  }
}
