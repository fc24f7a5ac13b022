/*
 * Exercises the Chrome connector on a test host in three scenarios. The first is the extension
 * check, which writes external-extension preferences into a custom profile. The second has the
 * connection manager launch or reuse a headless Chromium on the debugging ports. The third drives
 * the extension-backed debug process through a scripted client that plays the browser extension
 * over the RPC server. Each test starts the host with a temporary sources folder, and teardown
 * stops the host and kills child processes, so a launched browser doesn't hold its port into the
 * next test.
 */
package com.intellij.chromeConnector

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.chromeConnector.connection.ChromeConnectionManager
import com.intellij.chromeConnector.connection.impl.ExistentTabProviderFactory
import com.intellij.chromeConnector.connection.impl.NewTabProviderFactory
import com.intellij.chromeConnector.debugger.ChromeDebugProcess
import com.intellij.chromeConnector.extension.ExtBackedChromeConnection
import com.intellij.execution.ExecutionException
import com.intellij.ide.browsers.BrowsersConfiguration.BrowserFamily.CHROME
import com.intellij.ide.browsers.BrowsersConfiguration
import com.intellij.ide.browsers.chrome.ChromeSettings
import com.intellij.idea.TestHost
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.impl.DebuggableFileFinder
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.io.socketConnection.ConnectionStatus
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.browserConnection.BrowserConnection
import com.jetbrains.browserConnection.BrowserConnector
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.jetbrains.io.webSocket.Client
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ChromeConnectorTest {
  /**
   * Passed to every TestHost.start; the test page and the script are written into it.
   */
  private val sources: Path = Files.createTempDirectory("sources")

  @AfterEach
  fun tearDown() {
    TestHost.stop()
    // Destroys every descendant process, including the Chromium launched by the connection test,
    // so port 7931 is free again afterwards.
    ProcessHandle.current().descendants().forEach { it.destroy() }
  }

  private fun chromeSettings() = BrowsersConfiguration.getInstance().getBrowserSettings(CHROME).browserSpecificSettings as ChromeSettings

  /**
   * Polls every 100 ms for up to 20 s and fails the test on timeout instead of hanging.
   */
  private fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      assertTrue(System.currentTimeMillis() < end, "timed out")
      Thread.sleep(100)
    }
  }

  @Test
  fun `extension check writes the profile's external extension preferences and asks for an update below 0_5`() {
    TestHost.start("light", sources.toString())
    val profile = Files.createTempDirectory("profile")
    // With a custom profile the connector writes into this temp folder, so the preference file can
    // be read back.
    chromeSettings().apply { isUseCustomProfile = true; userDataDirectoryPath = profile.toString() }
    val connector = BrowserConnector.EP_NAME.extensionList.single { it.getBrowserFamily() == CHROME }
    assertTrue(connector.ensureExtensionInstalled())
    // The extension check is expected to have created this per-extension JSON file holding an
    // update URL.
    val preferences = profile.resolve("External Extensions/hmhgeddbohgjknpmjagkdomcpobmllji.json")
    assertTrue(preferences.readText().contains("\"external_update_url\""))
    // The file is emptied so that the next check's rewrite shows up.
    preferences.writeText("{}")
    // 0.4.2 is below 0.5, so a notification is printed (as bundle keys) and the preference file is
    // written again.
    assertEquals("[notification INFORMATION] chrome.update.extension.title: chrome.update.extension",
                 TestHost.captureOut { connector.checkVersion("0.4.2") }.trim())
    assertTrue(preferences.readText().contains("\"external_update_url\""))
    // Neither 0.5 nor 0.5.1 prints anything, so 0.5 itself needs no update.
    assertEquals("", TestHost.captureOut { connector.checkVersion("0.5"); connector.checkVersion("0.5.1") })
  }

  @Test
  fun `a connection reuses a Chrome on 7930-7939, else launches one on the first free port, and follows its tab`() {
    TestHost.start("light", sources.toString())
    val settings = BrowsersConfiguration.getInstance().getBrowserSettings(CHROME)
    // With an empty browser path, creating a connection throws before anything is launched.
    settings.path = ""
    assertThrows<ExecutionException> { ChromeConnectionManager.getInstance().createConnection(NewTabProviderFactory.getInstance()) }
    settings.path = "/usr/bin/chromium"
    // The test is skipped when there is no Chromium, except when CI is "true", where it runs
    // regardless.
    assumeTrue(Files.isExecutable(Path.of(settings.path)) || System.getenv("CI") == "true") { "no Chromium" }
    chromeSettings().apply {
      // Headless flags let the browser run without a display or first-run setup.
      commandLineOptions = "--headless --no-sandbox --disable-gpu --no-first-run --disable-background-networking --disable-component-update --disable-sync"
      isUseCustomProfile = true
      userDataDirectoryPath = Files.createTempDirectory("profile").toString()
    }
    // Holding 7930 on loopback makes 7931 the first free port in 7930–7939, which the status text
    // then shows.
    ServerSocket(7930, 1, InetAddress.getByName("127.0.0.1")).use {
      val page = sources.resolve("page.html").apply { writeText("<html><body>page</body></html>") }
      val launched = ChromeConnectionManager.getInstance().createConnection(NewTabProviderFactory.getInstance())
      launched.open(VfsUtil.pathToUrl(page.toString()))
      // open returns before the tab loads, so the test waits for the connection to report the
      // page's URL.
      await { launched.currentUrl == VfsUtil.pathToUrl(page.toString()) }
      assertEquals(ConnectionStatus.CONNECTED to "Connected to 127.0.0.1:7931", launched.status to launched.statusText)

      // This factory attaches to the already running Chrome on 7931 and to the launched tab
      // instead of starting a second browser.
      val reused = ChromeConnectionManager.getInstance().createConnection(ExistentTabProviderFactory.getInstance())
      reused.open(launched.currentUrl)
      await { reused.status == ConnectionStatus.CONNECTED }
      assertEquals("Connected to 127.0.0.1:7931", reused.statusText)

      // A Chrome on the configured port whose first tab list shows the tab debugged elsewhere: the failed attach's
      // watchdog leaves the next round's attach alone.
      var lists = 0
      // The proxy, on an ephemeral port, forwards every request to 7931 and counts tab-list
      // requests in `lists`.
      val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
      proxy.createContext("/") { exchange ->
        val body = URI("http://127.0.0.1:7931" + exchange.requestURI).toURL().readText()
        exchange.sendResponseHeaders(200, 0)
        // Only the first list response, when `lists` is still 0, has webSocketDebuggerUrl renamed,
        // so the tab looks unattachable once and normal afterwards.
        exchange.responseBody.use { it.write((if (exchange.requestURI.path == "/json/list" && lists++ == 0) body.replace("webSocketDebuggerUrl", "_") else body).toByteArray()) }
      }
      // Remote debugging on the proxy's port routes this connection through the proxy.
      chromeSettings().apply { isEnableRemoteDebug = true; remoteShellPort = proxy.address.port }
      val retried = ChromeConnectionManager.getInstance().createConnection(ExistentTabProviderFactory.getInstance())
      retried.open(launched.currentUrl)
      await { retried.status == ConnectionStatus.CONNECTED }
      // The pause gives any timer left by the failed first attach time to fire; the connection
      // must still be CONNECTED after exactly two list requests, the failed round and the retry.
      Thread.sleep(3500)
      assertEquals(ConnectionStatus.CONNECTED to 2, retried.status to lists)
      proxy.stop(0)

      val tabs = JsonParser.parseString(URI("http://127.0.0.1:7931/json/list").toURL().readText()).asJsonArray.map { it.asJsonObject }
      // Closing the tab directly through Chromium's HTTP endpoint must disconnect both connections
      // that follow it.
      URI("http://127.0.0.1:7931/json/close/" + tabs.single { it["url"].asString == launched.currentUrl }["id"].asString).toURL().readText()
      await { launched.status == ConnectionStatus.DISCONNECTED && reused.status == ConnectionStatus.DISCONNECTED }
    }
  }

  @Test
  fun `the extension-backed debug process sets breakpoints in scripts with a query, disables them temporarily, and lists call frames`() {
    TestHost.start("light", sources.toString())
    val rpcServer = BrowserConnection.getInstance().rpcServer
    val commands = mutableListOf<JsonObject>()
    lateinit var extension: Client
    // Wraps a DevTools message as a debugger.message event for tab 7, the shape the extension uses
    // to forward tab traffic.
    fun tabMessage(message: String) = rpcServer.messageReceived(extension, JsonObject().apply {
      addProperty("method", "debugger.message")
      add("params", JsonObject().apply { addProperty("tabId", 7); addProperty("message", message) })
    }.toString())
    var breakpointIds = 0
    // Plays the IDE extension in the browser: attaches to tab 7 and answers the debugger's commands.
    extension = Client { text ->
      val message = JsonParser.parseString(text).asJsonObject
      // Attach is answered with tab 7; sendCommand unwraps the inner DevTools command, records it
      // and answers it on the tab; any other method is recorded as it came.
      when (message["method"].asString) {
        "debugger.attach" -> rpcServer.messageReceived(extension, """{"id":${message["id"]},"result":7}""")
        "debugger.sendCommand" -> {
          val command = JsonParser.parseString(message["params"].asJsonObject["message"].asString).asJsonObject
          // Commands arrive on the connection's threads while the assertions read the list, so
          // every access is synchronized.
          synchronized(commands) { commands += command }
          // Breakpoint ids count up from "1" across the whole test, which the later
          // removeBreakpoint assertions rely on.
          val result = if (command["method"].asString == "Debugger.setBreakpointByUrl") """{"breakpointId":"${++breakpointIds}"}""" else "{}"
          tabMessage("""{"id":${command["id"]},"result":$result}""")
        }
        else -> synchronized(commands) { commands += message }
      }
    }
    // Registers the client as the connected Chrome extension, so the ExtBackedChromeConnection
    // below works through it.
    BrowserConnection.getInstance().browserConnected(CHROME, extension)
    val connection = ExtBackedChromeConnection(false)
    lateinit var process: ChromeDebugProcess
    val debugger = XDebuggerManager.getInstance(TestHost.project!!)
    val session = debugger.newSessionBuilder(object : XDebugProcessStarter() {
      // The process is captured so its breakpoint handler can be driven directly.
      override fun start(session: XDebugSession) = ChromeDebugProcess(session, DebuggableFileFinder(), connection, "file:///a.html", null).also { process = it }
    }).startSession().session
    assertEquals(ConnectionStatus.CONNECTED, connection.status)

    // Queues a runnable behind the pending requests and waits up to 5 s, so every command queued
    // earlier has been handled before the assertions run.
    fun drain() = CountDownLatch(1).let { done ->
      connection.queueRequest(Runnable { done.countDown() })
      assertTrue(done.await(5, TimeUnit.SECONDS))
    }
    fun sent(method: String) = synchronized(commands) { commands.filter { it["method"].asString == method }.map { it["params"].asJsonObject } }

    val script = sources.resolve("a.js").apply { writeText("f()\n") }
    val scriptUrl = VfsUtil.pathToUrl(script.toString())
    val breakpoint = debugger.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), LocalFileSystem.getInstance().findFileByNioFile(script)!!, 3)
    drain()
    // The same script reported with a `?v=2` query gets its own breakpoint by URL, on the same
    // line.
    tabMessage("""{"method":"Debugger.scriptParsed","params":{"scriptId":"9","url":"$scriptUrl?v=2","startLine":0,"startColumn":0,"endLine":9,"endColumn":0}}""")
    drain()
    // One set per URL: the plain URL at registration and the queried one at scriptParsed,
    // receiving ids 1 and 2.
    assertEquals(listOf(scriptUrl to 3, "$scriptUrl?v=2" to 3), sent("Debugger.setBreakpointByUrl").map { it["url"].asString to it["lineNumber"].asInt })

    @Suppress("UNCHECKED_CAST")
    val handler = process.breakpointHandlers.single() as XBreakpointHandler<XLineBreakpoint<XBreakpointProperties>>
    // Unregistering temporarily and registering again sends neither a new set nor a remove, so the
    // counts stay 2 and 0.
    handler.unregisterBreakpoint(breakpoint, true)
    handler.registerBreakpoint(breakpoint)
    drain()
    assertEquals(2 to 0, sent("Debugger.setBreakpointByUrl").size to sent("Debugger.removeBreakpoint").size)
    // Deleting the breakpoint removes both VM breakpoints, ids 1 and 2.
    debugger.breakpointManager.removeBreakpoint(breakpoint)
    drain()
    assertEquals(setOf("1", "2"), sent("Debugger.removeBreakpoint").map { it["breakpointId"].asString }.toSet())
    // Deleted while temporarily unregistered, a breakpoint still clears the VM breakpoints kept disabled.
    val disabled = debugger.breakpointManager.addLineBreakpoint(JavaScriptBreakpointType(), LocalFileSystem.getInstance().findFileByNioFile(script)!!, 5)
    handler.unregisterBreakpoint(disabled, true)
    debugger.breakpointManager.removeBreakpoint(disabled)
    drain()
    // The second breakpoint received ids 3 and 4, one per URL, and both are removed, although the
    // breakpoint was temporarily unregistered.
    assertEquals(setOf("1", "2", "3", "4"), sent("Debugger.removeBreakpoint").map { it["breakpointId"].asString }.toSet())

    // Sends a paused event with `count` frames, then asks the active stack for frames from
    // firstFrameIndex; the container is expected to be called before computeStackFrames returns,
    // hence the `!!`.
    fun frames(count: Int, firstFrameIndex: Int): Pair<List<XStackFrame>, Boolean> {
      val callFrames = (0 until count).joinToString(",") { """{"functionName":"f$it","url":"$scriptUrl","location":{"scriptId":"9","lineNumber":$it}}""" }
      tabMessage("""{"method":"Debugger.paused","params":{"callFrames":[$callFrames],"reason":"other"}}""")
      var result: Pair<List<XStackFrame>, Boolean>? = null
      session.suspendContext.getActiveExecutionStack()!!.computeStackFrames(firstFrameIndex, XExecutionStack.XStackFrameContainer { frames, last -> result = frames to last })
      return result!!
    }
    // Three frames asked for from index 1 give two, flagged as the last batch; no frames give an
    // empty last batch.
    assertEquals(2 to true, frames(3, 1).let { it.first.size to it.second })
    assertEquals(0 to true, frames(0, 0).let { it.first.size to it.second })

    // Attach and sendCommand aren't recorded, so enableConsole is the only extension-level call
    // left.
    assertEquals(listOf("debugger.enableConsole"), synchronized(commands) { commands.filter { it["method"].asString.startsWith("debugger.") }.map { it["method"].asString } })
    assertEquals("hello\n", TestHost.captureOut { tabMessage("""{"method":"Console.messageAdded","params":{"message":{"text":"hello"}}}""") })
    BrowserConnection.getInstance().browserDisconnected(CHROME, extension)
    // Dropping the extension disconnects the connection and names the cause in its status text.
    assertEquals(ConnectionStatus.DISCONNECTED to "Disconnected (browser disconnected)", connection.status to connection.statusText)
  }
}
