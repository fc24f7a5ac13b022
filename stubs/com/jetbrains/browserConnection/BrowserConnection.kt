// Stand-in for the browser connection plug-in (BrowserConnection, its debugger, BrowserConnector,
// WebBrowserConnectorBundle): only what this project calls. A browser is connected when its IDE
// extension connects to the IDE's WebSocket server; that server (here the one who plays the
// browser) tells it through browserConnected and browserDisconnected.
package com.jetbrains.browserConnection

import com.google.gson.JsonObject
import com.intellij.ide.browsers.BrowsersConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.AsyncResult
import com.intellij.openapi.util.Conditions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.io.jsonRpc.JsonRpcServer
import org.jetbrains.io.webSocket.Client
import org.jetbrains.io.webSocket.WebSocketServerListener

@Service
class BrowserConnection {
  private val browsers = ConcurrentHashMap<BrowsersConfiguration.BrowserFamily, Client>()
  private val waiting = CopyOnWriteArrayList<Pair<BrowsersConfiguration.BrowserFamily, AsyncResult<Client>>>()

  val rpcServer = JsonRpcServer()
  val debugger = BrowserDebugger(rpcServer)

  fun findConnectedBrowser(family: BrowsersConfiguration.BrowserFamily): Client? = browsers[family]

  /** Starts the browser, whose extension then connects. */
  fun launchBrowser(family: BrowsersConfiguration.BrowserFamily) = BrowsersConfiguration.launchBrowser(family, "", false, Conditions.alwaysTrue())

  /** The browser's client once its extension is connected. */
  fun getConnectedBrowser(family: BrowsersConfiguration.BrowserFamily, parent: Disposable): AsyncResult<Client> {
    val result = AsyncResult<Client>()
    waiting += family to result
    browsers[family]?.let { browserConnected(family, it) }
    return result
  }

  fun browserConnected(family: BrowsersConfiguration.BrowserFamily, client: Client) {
    browsers[family] = client
    waiting.filter { it.first == family }.forEach {
      waiting -= it
      it.second.setDone(client)
    }
  }

  fun browserDisconnected(family: BrowsersConfiguration.BrowserFamily, client: Client) {
    browsers.remove(family, client)
    ApplicationManager.getApplication().messageBus.syncPublisher(WebSocketServerListener.TOPIC).disconnected(client)
  }

  companion object {
    @JvmStatic
    fun getInstance(): BrowserConnection = ApplicationManager.getApplication().getService(BrowserConnection::class.java)
  }
}

class BrowserDebugger(private val rpcServer: JsonRpcServer) {
  /** Asks the browser's extension to debug a tab showing [url]; the tab's id comes back. */
  fun attach(client: Client, url: String, usePreliminaryPage: Boolean): AsyncResult<Double> {
    val result = AsyncResult<Double>()
    val params = JsonObject().apply {
      addProperty("url", url)
      addProperty("usePreliminaryPage", usePreliminaryPage)
    }
    rpcServer.call(client, "debugger.attach", params).doWhenDone { result.setDone(it.asDouble) }.doWhenRejected { result.setRejected() }
    return result
  }
}

/** Connects a browser family's extension: the extensions of com.jetbrains.browserConnection.browserConnector. */
abstract class BrowserConnector {
  abstract fun getBrowserFamily(): BrowsersConfiguration.BrowserFamily

  /** True when the extension is installed or on its way. */
  abstract fun ensureExtensionInstalled(): Boolean

  /** Told the version of the connected extension. */
  abstract fun checkVersion(version: String)

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<BrowserConnector>("com.jetbrains.browserConnection.browserConnector")
  }
}

/** The browser connection plug-in's texts are not here: a message is its key. */
object WebBrowserConnectorBundle {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = if (params.isEmpty()) key else "$key ${params.joinToString(" ")}"
}
