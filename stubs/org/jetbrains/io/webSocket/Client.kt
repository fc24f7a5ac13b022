// Stand-in for the IDE's WebSocket server (Client, WebSocketServerListener): only what this
// project calls. A client is one connected peer, such as a browser extension: what the IDE sends
// goes to its channel.
package org.jetbrains.io.webSocket

import com.intellij.util.messages.Topic

open class Client(private val channel: (String) -> Unit) {
  fun send(message: String) = channel(message)
}

interface WebSocketServerListener {
  fun disconnected(client: Client)

  companion object {
    @JvmField
    val TOPIC = Topic("web socket server", WebSocketServerListener::class.java)
  }
}

open class WebSocketServerListenerAdapter : WebSocketServerListener {
  override fun disconnected(client: Client) {}
}
