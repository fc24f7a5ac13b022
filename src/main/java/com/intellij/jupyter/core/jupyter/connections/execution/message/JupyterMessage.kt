package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import java.nio.ByteBuffer

enum class JupyterMessageType(val value: String) {
  COMM_OPEN("comm_open"), COMM_CLOSE("comm_close"), COMM_MSG("comm_msg"), STATUS("status"), STREAM("stream")
}

class JupyterMessageHeader(val messageId: String, val messageType: JupyterMessageType)

/** A message of the Jupyter messaging protocol. */
class JupyterMessage(val header: JupyterMessageHeader, val parentHeader: JupyterMessageHeader?, val messageContent: JsonNode) {
  /** The message as the web front end reads it from the kernel's web socket. */
  fun serialize(): WebSocketMessage = StringWebSocketMessage(jackson.writeValueAsString(mapOf(
    "header" to header.json(),
    "parent_header" to (parentHeader?.json() ?: emptyMap()),
    "metadata" to emptyMap<String, Any>(),
    "content" to messageContent,
    "channel" to "iopub",
  )))

  private fun JupyterMessageHeader.json() = mapOf("msg_id" to messageId, "msg_type" to messageType.value)
}

/** A comm message: its own id and the request it answers. */
class JupyterCommMessage(message: JupyterMessage) {
  val msgId: String? = message.header.messageId
  val parentHeader: JupyterMessageHeader? = message.parentHeader
}

sealed class WebSocketMessage

class StringWebSocketMessage(val string: String) : WebSocketMessage()

class BytesWebSocketMessage(val bytes: ByteBuffer) : WebSocketMessage()
