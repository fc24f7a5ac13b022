// Part of the Chrome debugging SDK stand-in: a browser's remote debugging endpoint: its tabs from
// GET /json/list, and a WebSocket to the debugger of each attached tab.
package org.chromium.sdk.internal.wip

import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import org.chromium.sdk.TabDebugEventListener
import org.chromium.sdk.wip.WipBackend
import org.chromium.sdk.wip.WipBrowser
import org.chromium.sdk.wip.WipBrowserFactory
import org.chromium.sdk.wip.WipBrowserTab
import org.chromium.sdk.wip.WipJavascriptVm

class WipHttpBrowser private constructor(private val address: InetSocketAddress, private val loggerFactory: WipBrowserFactory.LoggerFactory) : WipBrowser {
  /**
   * The backend argument goes unused here, so every tab speaks one protocol version; in the Chrome
   * debugging SDK, the backend passed in is the protocol implementation that the listed tabs
   * attach through.
   */
  override fun getTabs(backend: WipBackend): List<WipBrowser.WipTabConnector> =
    JsonParser.parseString(get(address, "/json/list") ?: throw IOException("No tab list at $address")).asJsonArray.map { it.asJsonObject }
      .filter { it["type"]?.asString == "page" }
      .map { Tab(it["url"].asString, it["webSocketDebuggerUrl"]?.asString) }

  private inner class Tab(override val url: String, private val webSocketUrl: String?) : WipBrowser.WipTabConnector {
    override val isAlreadyAttached: Boolean get() = webSocketUrl == null

    override fun attach(listener: TabDebugEventListener): WipBrowserTab {
      val socket = TabSocket(URI(webSocketUrl ?: throw IOException("Tab $url is debugged elsewhere")), loggerFactory.newConnectionLogger())
      val vm = WipVm(socket, listener)
      // A tab still opening its first page answers only once that page is in; a navigation sent before
      // would bring no events.
      vm.call("Page.enable", emptyMap())
      return object : WipBrowserTab {
        override val javascriptVm: WipJavascriptVm = vm
      }
    }
  }

  companion object {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(1)).build()

    private fun get(address: InetSocketAddress, path: String): String? = try {
      val request = HttpRequest.newBuilder(URI("http://${address.hostString}:${address.port}$path")).timeout(Duration.ofSeconds(2)).build()
      client.send(request, HttpResponse.BodyHandlers.ofString()).takeIf { it.statusCode() == 200 }?.body()
    }
    catch (e: IOException) {
      null
    }

    fun connect(address: InetSocketAddress, loggerFactory: WipBrowserFactory.LoggerFactory): WipBrowser? =
      get(address, "/json/version")?.let { WipHttpBrowser(address, loggerFactory) }
  }
}

private class TabSocket(uri: URI, private val logger: WipBrowserFactory.ConnectionLogger) : WipSocket, WebSocket.Listener {
  @Volatile private var receiver = Consumer<String?> {}
  @Volatile private var closed = false
  private val text = StringBuilder()
  private val webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, this).get(5, TimeUnit.SECONDS)

  init {
    logger.setConnectionCloser {
      webSocket.abort()
      onClose(webSocket, WebSocket.NORMAL_CLOSURE, "closed")
    }
  }

  @Synchronized
  override fun send(message: String) {
    check(!closed) { "Connection not attached" }
    logger.logMessage(false, message)
    webSocket.sendText(message, true).join()
  }

  override fun setReceiver(receiver: Consumer<String?>) {
    this.receiver = receiver
  }

  override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    text.append(data)
    if (last) {
      val message = text.toString().also { text.setLength(0) }
      logger.logMessage(true, message)
      receiver.accept(message)
    }
    webSocket.request(1)
    return null
  }

  override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
    if (!closed) {
      closed = true
      receiver.accept(null)
    }
    return null
  }

  override fun onError(webSocket: WebSocket, error: Throwable) {
    onClose(webSocket, WebSocket.NORMAL_CLOSURE, error.toString())
  }
}
