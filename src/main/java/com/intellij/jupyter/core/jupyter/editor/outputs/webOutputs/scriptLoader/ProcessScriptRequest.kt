/*
 * Routes a message from the web output front end to the processor's script manager, according to
 * its message type. Fields are read from the untyped payload map by key and cast. Any exception
 * inside the try, including a failed cast or a missing key, is logged as an error instead of being
 * thrown to the caller.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models.FrontToBackScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models.SourceScriptRequest
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.CoroutineScope

suspend fun processScriptRequest(scriptCode: ScriptLoaderMessageType, dataFromMessage: FrontToBackScriptMessage, processor: JupyterScriptMessageProcessor) {
  try {
    when (scriptCode) {
        ScriptLoaderMessageType.IPyWidgets_IsOnline -> {
            // The cast throws if "isOnline" is absent or is not a Boolean; the catch below logs
            // that failure.
            val isOnlineRequest = dataFromMessage.payload["isOnline"] as Boolean
            // The script manager is nullable, so when it is null the message is dropped without a
            // log entry.
            processor.scriptManager?.setIsOnline(isOnlineRequest)
        }
        ScriptLoaderMessageType.IPyWidgets_Ready -> {
            processor.scriptManager?.initFrontEnd()
        }
        ScriptLoaderMessageType.IPyWidgets_WidgetScriptSourceRequest -> {
            // All three keys must hold strings, and they are passed in this order: module name,
            // version, then request id.
            val sourceScriptRequest = SourceScriptRequest(
            dataFromMessage.payload["moduleName"] as String,
            dataFromMessage.payload["moduleVersion"] as String,
            dataFromMessage.payload["requestId"] as String
            )
            processor.scriptManager?.onRequestWidgetScript(sourceScriptRequest)
        }
        else -> {
          // Unhandled message types are only warned about, not treated as errors.
          logger<CoroutineScope>().warn("Cannot parse script request $scriptCode")
        }
      }
  }
  catch (e: Throwable) {
    logger<CoroutineScope>().error("Error during parse script request: $scriptCode", e)
  }
}
