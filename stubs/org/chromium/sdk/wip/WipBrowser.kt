// Stand-in for the Chrome debugging SDK's browser connection (WipBrowser, WipBrowserFactory,
// WipBackendFactory, WipBrowserTab, WipJavascriptVm): only what this project calls. A browser is
// its remote debugging endpoint on a port: org.chromium.sdk.internal.wip.WipHttpBrowser.
package org.chromium.sdk.wip

import java.io.IOException
import java.net.InetSocketAddress
import org.chromium.sdk.JavascriptVm
import org.chromium.sdk.TabDebugEventListener
import org.chromium.sdk.internal.wip.WipHttpBrowser

interface WipBrowser {
  @Throws(IOException::class)
  fun getTabs(backend: WipBackend): List<WipTabConnector>

  interface WipTabConnector {
    val url: String

    /** Another debugger holds the tab. */
    val isAlreadyAttached: Boolean

    @Throws(IOException::class)
    fun attach(listener: TabDebugEventListener): WipBrowserTab
  }
}

interface WipBrowserTab {
  val javascriptVm: WipJavascriptVm
}

interface WipJavascriptVm : JavascriptVm {
  /** Sends a command of the remote debugging protocol, such as Page.navigate. */
  fun sendCommand(method: String, params: Map<String, Any?>)
}

/** The protocol version spoken: there is one. */
class WipBackend

class WipBackendFactory {
  fun create(): WipBackend = WipBackend()
}

object WipBrowserFactory {
  /** Gives each socket that the SDK opens its logger. */
  interface LoggerFactory {
    fun newConnectionLogger(): ConnectionLogger
  }

  interface ConnectionLogger {
    /** What closes the logged socket. */
    fun setConnectionCloser(closer: Runnable)

    fun logMessage(incoming: Boolean, message: String)
  }

  /** The browser whose remote debugging endpoint answers at [address], or null. */
  fun createBrowser(address: InetSocketAddress, loggerFactory: LoggerFactory): WipBrowser? = WipHttpBrowser.connect(address, loggerFactory)
}
