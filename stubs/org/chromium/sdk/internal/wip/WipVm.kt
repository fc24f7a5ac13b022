// Part of the Chrome debugging SDK stand-in: a tab's JavaScript VM over the browser's remote
// debugging protocol (JSON commands with ids, their replies, and events), through a WipSocket.
package org.chromium.sdk.internal.wip

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.chromeConnector.debugger.V8ScriptInfo
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import org.chromium.sdk.Breakpoint
import org.chromium.sdk.CallFrame
import org.chromium.sdk.DebugContext
import org.chromium.sdk.JavascriptVm
import org.chromium.sdk.Script
import org.chromium.sdk.SyncCallback
import org.chromium.sdk.TabDebugEventListener
import org.chromium.sdk.wip.WipJavascriptVm

/** A connection to one tab's debugger. */
interface WipSocket {
  fun send(message: String)

  /** Hands each message from the browser to [receiver], and null once the connection is gone. */
  fun setReceiver(receiver: Consumer<String?>)
}

class WipVm(private val socket: WipSocket, private val tabListener: TabDebugEventListener) : WipJavascriptVm {
  private val lastId = AtomicInteger()
  private val replies = ConcurrentHashMap<Int, (JsonObject?, String?) -> Unit>()
  private val scripts = ConcurrentHashMap<String, Script>()
  private val breakpoints = ConcurrentHashMap<String, WipBreakpoint>()

  init {
    socket.setReceiver { receive(it) }
    sendCommand("Debugger.enable", emptyMap())
  }

  fun script(id: String, url: String): Script = scripts.getOrPut(id) { WipScript(id, url) }

  override fun sendCommand(method: String, params: Map<String, Any?>) = send(method, params) { _, _ -> }

  /** Sends [method] and waits up to 5 s for its reply. */
  fun call(method: String, params: Map<String, Any?>) {
    val replied = CountDownLatch(1)
    send(method, params) { _, _ -> replied.countDown() }
    if (!replied.await(5, TimeUnit.SECONDS)) throw IOException("No reply to $method")
  }

  private fun send(method: String, params: Map<String, Any?>, reply: (JsonObject?, String?) -> Unit) {
    val id = lastId.incrementAndGet()
    replies[id] = reply
    socket.send(Gson().toJson(mapOf("id" to id, "method" to method, "params" to params)))
  }

  private fun receive(text: String?) {
    val listener = tabListener.debugEventListener
    if (text == null) return listener.disconnected()
    val message = JsonParser.parseString(text).asJsonObject
    message["id"]?.let { id ->
      return replies.remove(id.asInt)?.invoke(message["result"]?.asJsonObject, message["error"]?.asJsonObject?.get("message")?.asString) ?: Unit
    }
    val params = message["params"]?.asJsonObject ?: JsonObject()
    when (message["method"]?.asString) {
      "Debugger.scriptParsed" -> listener.scriptLoaded(script(params["scriptId"].asString, params["url"].asString))
      "Debugger.globalObjectCleared", "Runtime.executionContextsCleared" -> scripts.values.toList().also { scripts.clear() }.forEach(listener::scriptCollected)
      "Debugger.paused" -> paused(params)
      "Debugger.resumed" -> listener.resumed()
      "Page.frameNavigated" -> params["frame"].asJsonObject.takeIf { !it.has("parentId") }?.let { tabListener.navigated(it["url"].asString) }
      "Inspector.detached" -> tabListener.closed()
    }
  }

  private fun paused(params: JsonObject) {
    val hit = params["hitBreakpoints"]?.asJsonArray?.mapNotNull { breakpoints[it.asString] }.orEmpty()
    // The protocol has no disabled breakpoints: a stop at disabled ones only goes on.
    if (hit.isNotEmpty() && hit.none { it.isEnabled }) return sendCommand("Debugger.resume", emptyMap())
    val frames = params["callFrames"].asJsonArray.map { it.asJsonObject }.map {
      val location = it["location"].asJsonObject
      CallFrame(it["functionName"].asString, it["url"]?.asString ?: scripts[location["scriptId"].asString]?.name.orEmpty(), location["lineNumber"].asInt)
    }
    tabListener.debugEventListener.suspended(object : DebugContext {
      override val callFrames = frames
      override val breakpointsHit = hit
    })
  }

  override fun setBreakpoint(target: Breakpoint.Target, line: Int, column: Int, enabled: Boolean, condition: String?,
                             callback: JavascriptVm.BreakpointCallback?, syncCallback: SyncCallback?) {
    val params = mapOf("url" to (target as Breakpoint.Target.ScriptName).name, "lineNumber" to line, "columnNumber" to column, "condition" to condition)
    send("Debugger.setBreakpointByUrl", params) { result, error ->
      if (result == null) callback?.failure(error ?: "no reply")
      else WipBreakpoint(result["breakpointId"].asString, enabled).also { breakpoints[it.id] = it; callback?.success(it) }
      syncCallback?.callbackDone(null)
    }
  }

  override fun getScripts(callback: JavascriptVm.ScriptsCallback) = callback.success(scripts.values.toList())

  private inner class WipBreakpoint(val id: String, override var isEnabled: Boolean) : Breakpoint {
    /** The state stays here: the browser keeps the breakpoint, and paused() passes disabled ones by. */
    override fun flush(callback: JavascriptVm.BreakpointCallback?, syncCallback: SyncCallback?) {
      callback?.success(this)
      syncCallback?.callbackDone(null)
    }

    override fun clear(callback: JavascriptVm.BreakpointCallback?, syncCallback: SyncCallback?) =
      send("Debugger.removeBreakpoint", mapOf("breakpointId" to id)) { _, error ->
        breakpoints.remove(id)
        if (error == null) callback?.success(this) else callback?.failure(error)
        syncCallback?.callbackDone(null)
      }
  }

  private class WipScript(override val id: String, override val name: String) : Script
}

/** The VM of a tab that the browser's IDE extension debugs, over the extension's connection. */
class ExtBackedJsVm @Throws(IOException::class) constructor(socket: WipSocket, listener: TabDebugEventListener) {
  private val vm = WipVm(socket, listener)

  fun getJavascriptVm(): JavascriptVm = vm

  /** The info kept for a parsed script: the one known by its id, else a new one. */
  fun createScriptInfo(scriptId: String, url: String, startLine: Int, startColumn: Int, idToScriptInfo: Map<String, V8ScriptInfo>): V8ScriptInfo =
    idToScriptInfo[scriptId] ?: V8ScriptInfo(vm.script(scriptId, url), url, startLine, startColumn)
}
