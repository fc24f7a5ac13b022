// Stand-in for the IDE's JSON-RPC server over its WebSocket server: only what this project calls.
// Calls ({"id", "method", "params"}) and notifications ({"method", "params"}) go to a client as
// JSON text; what a client sends comes in through messageReceived: a reply to a call ({"id",
// "result"} or {"id", "error"}), or a notification for the handlers of its method.
package org.jetbrains.io.jsonRpc

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.AsyncResult
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import org.jetbrains.io.webSocket.Client

class JsonRpcServer {
  private class Handler(val client: Client, val method: String, val handler: Consumer<JsonObject>)

  private val lastId = AtomicInteger()
  private val calls = ConcurrentHashMap<Int, AsyncResult<JsonElement>>()
  private val handlers = CopyOnWriteArrayList<Handler>()

  fun send(client: Client, method: String, params: JsonObject) = client.send(message(null, method, params))

  fun call(client: Client, method: String, params: JsonObject): AsyncResult<JsonElement> {
    val id = lastId.incrementAndGet()
    return AsyncResult<JsonElement>().also {
      calls[id] = it
      client.send(message(id, method, params))
    }
  }

  /** Hands the client's notifications of [method] to [handler] until [parent] is disposed. */
  fun addHandler(client: Client, method: String, handler: Consumer<JsonObject>, parent: Disposable) {
    val entry = Handler(client, method, handler)
    handlers += entry
    Disposer.register(parent) { handlers -= entry }
  }

  /** What [client] sent. */
  fun messageReceived(client: Client, text: String) {
    val message = JsonParser.parseString(text).asJsonObject
    val method = message["method"]?.asString
    if (method == null) {
      val call = calls.remove(message["id"].asInt) ?: return
      if (message.has("error")) call.setRejected() else call.setDone(message["result"])
      return
    }
    val params = message["params"]?.asJsonObject ?: JsonObject()
    handlers.filter { it.client === client && it.method == method }.forEach { it.handler.accept(params) }
  }

  private fun message(id: Int?, method: String, params: JsonObject) = JsonObject().apply {
    id?.let { addProperty("id", it) }
    addProperty("method", method)
    add("params", params)
  }.toString()
}
