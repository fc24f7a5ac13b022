package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.message.BytesWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCommMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.execution.message.StringWebSocketMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.WebSocketMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.webView.log.JupyterWebLog
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.CoroutineScope
import java.util.EnumSet

/**
 * Handles web-related front-end messages:
 *  - all IOPub comm messages, these are used to communicate with standard Jupyter web front-end (ipywidgets)
 *
 * Not intended for use in other scenarios.
 */
class JupyterWebFrontEndGateway(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val scope: CoroutineScope,
) {
  // Tracks which kernel reply messages originated from front-end comm messages (e.g. iframe)
  // so FrontEndGateway can route async IOPub results back to the front-end.
  private val messagesToSendReplyToFrontEnd = FrontendMessageStorage()

  /**
   * STATUS is included so that kernel busy and idle states also reach the web views.
   */
  private val commMessageTypes = EnumSet.of(
    JupyterMessageType.COMM_OPEN,
    JupyterMessageType.COMM_CLOSE,
    JupyterMessageType.COMM_MSG,
    JupyterMessageType.STATUS
  )

  /**
   * Processes a kernel message and forwards comm and front-end related messages to the web views.
   *
   * @return true if the message originated from front-end traffic and should only be sent to front-end.
   */
  fun processMessage(message: JupyterMessage): Boolean {
    // A message counts as front-end only when its parent id was recorded from an earlier COMM_MSG.
    // Messages with no parent header never count.
    val frontEndOnlyMessage = message.parentHeader?.let {
      messagesToSendReplyToFrontEnd.contains(it.messageId)
    } ?: false

    val messageType = message.header.messageType
    // Messages that are neither comm traffic nor replies to the front end are left to the caller.
    if (messageType !in commMessageTypes && !frontEndOnlyMessage) {
      JupyterWebLog.info { "FrontEndGateway processMessage: SKIPPED type=$messageType (not comm, not frontEndOnly)" }
      return false
    } else {
      JupyterWebLog.info { "FrontEndGateway processMessage: PROCESSING type=$messageType, frontEndOnly=$frontEndOnlyMessage" }
    }

    when (messageType) {
      // Records the parent id, so later IOPub messages with that same parent are routed to the
      // front end.
      JupyterMessageType.COMM_MSG -> storeParentMessageId(JupyterCommMessage(message))
      JupyterMessageType.COMM_OPEN -> CommStorage.getOrInit(notebookVirtualFile).addCommId(message.getCommId())
      JupyterMessageType.COMM_CLOSE -> CommStorage.getOrInit(notebookVirtualFile).removeCommId(message.getCommId())
      else -> { /* no-op for other communication types */ }
    }

    // Every message that passes the filter is forwarded, STATUS included. The return value
    // reflects only whether it came from front-end traffic.
    sendJupyterMessage(message)
    return frontEndOnlyMessage
  }

  /**
   * Extracts the comm_id from a comm message's content.
   * Returns null if comm_id is not present.
   */
  private fun JupyterMessage.getCommId(): String? = messageContent.get("comm_id")?.asText()

  /**
   * Stores the parent message ID for tracking purposes.
   */
  private fun storeParentMessageId(message: JupyterCommMessage) {
    // A null msgId stores nothing. An empty msgId stores the parent with false, for example ""
    // gives put(parentId, false).
    message.msgId?.length?.let { messageIdLength ->
      val insertMessageId = messageIdLength > 0
      message.parentHeader?.messageId?.let { parentMessageId ->
        val overflowHappened = messagesToSendReplyToFrontEnd.put(parentMessageId, insertMessageId)
        if (overflowHappened) {
          JupyterWebLog.warn("Front-end reply tracking map overflow, counters were reset.")
        }
      }
    }
  }

  /**
   * Sends a Jupyter message to all editors of the notebook.
   */
  internal fun sendJupyterMessage(message: JupyterMessage) {
    // Serialize once and reuse for all editors
    val data = message.serialize()
    // Serialized once, so every editor receives the same payload and binary flag.
    val (payload, isBinary) = when (data) {
      is BytesWebSocketMessage -> data.bytes.array() to true
      is StringWebSocketMessage -> data.string.toByteArray(Charsets.UTF_8) to false
    }

    val editors = JupyterHelper.getAllJupyterEditors(notebookVirtualFile)
    val messageType = message.header.messageType
    JupyterWebLog.info { "FrontEndGateway sendJupyterMessage: type=$messageType, editors=${editors.size}, isBinary=$isBinary, payloadSize=${payload.size}" }
    // Each editor is sent to separately, so a failure or missing client for one editor does not
    // stop delivery to the others.
    editors.forEach { editor ->
      runCatching {
        val client = JupyterWebViewClient.getOrNull(editor)
        if (client == null) {
          JupyterWebLog.info { "FrontEndGateway sendJupyterMessage: getOrNull returned null for editor, message $messageType DROPPED" }
          // This skips only this editor. The message is not retried.
          return@forEach
        }
        JupyterWebLog.info { "FrontEndGateway sendJupyterMessage: forwarding $messageType to client" }
        client.sendRawMessage(payload, isBinary)
      }.onFailure { e ->
        JupyterWebLog.warn("Cannot send message to web view client for editor: ${e.message}")
      }
    }
  }
}
