/*
 * Exercises the Jupyter plug-in's services on a test host that each test starts and tearDown
 * stops: per-key server caching and disposal, notification and error-dialog output, comm routing
 * to the web view client, batched output updates, the notebook export for an LLM, edition checks
 * and the JSON mapper. Most tests start through openNotebook, which writes a temporary notebook,
 * starts the host and opens an editor. Dialogs read their button choice from StandardInput, so a
 * test feeds that reader before it triggers a dialog. The assertions compare exact captured text,
 * so any change to printed wording or message JSON breaks them.
 */
package com.intellij.jupyter

import com.intellij.idea.StandardInput
import com.intellij.idea.TestHost
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageHeader
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessageType
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.client.JupyterWebViewClient
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb.CommStorage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb.JupyterPreviewOutputsBuffer
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.kernelToWeb.JupyterWebFrontEndGateway
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.JupyterScriptMessageProcessor
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.JupyterWidgetScriptManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models.FrontToBackScriptMessage
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.models.ScriptLoaderMessageType
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.scriptLoader.processScriptRequest
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.llm.exportNotebookToLlmContext
import com.intellij.jupyter.core.premium.jupyterFeatureAvailabilityChecker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterServicesTest {
  /**
   * Runs after every test, because each test except the JSON mapper one starts its own host
   * through openNotebook or TestHost.start.
   */
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `one server a key, and removing its configuration disposes it`() {
    openNotebook("A")
    val servers = JupyterServers.instance
    // The second argument is the string that JupyterServerConfig("managed") names below, which is
    // what lets the removal find this server.
    val managed = JupyterConnectionParameters(null, "managed")
    val server = servers.getOrCreateServer(managed)
    val other = servers.getOrCreateServer(JupyterConnectionParameters(null, "remote"))
    // The same parameters return the cached instance, while the "remote" parameters produce a
    // separate server.
    assertSame(server, servers.getOrCreateServer(managed))

    // syncPublisher delivers to the listeners before returning, so the disposal has already
    // happened when the assertions run.
    ApplicationManager.getApplication().messageBus.syncPublisher(JupyterConnectionSettingsListener.JUPYTER_CONFIGS_TOPIC)
      .connectionRemoved(JupyterServerConfig("managed"))
    assertTrue(Disposer.isDisposed(server))
    // Removal also drops the cache entry, and the server under the other key stays alive.
    assertNull(servers.getCachedServer(managed))
    assertFalse(Disposer.isDisposed(other))
  }

  @Test
  fun `notifications go to their groups, errors show a dialog with the stack trace, a cancellation nothing`() {
    openNotebook("A")
    val project = TestHost.project!!
    // The host prints each notification as "[notification TYPE] title", and only the error carries
    // the "Show exception" action line.
    val balloons = TestHost.captureOut {
      JupyterNotification.notifyInfo(project, "Server started", "jupyter.started")
      JupyterNotification.notifyRfsError(project, "Upload failed", "jupyter.upload", false, IllegalStateException("disk full"))
      // A CancellationException passed to showErrorDialog prints nothing, which is why the
      // expected text ends after the error's action line.
      runBlocking { JupyterNotification.showErrorDialog(project, CancellationException("stopped")) }
    }
    assertEquals("[notification INFORMATION] Server started\n[notification ERROR] Upload failed\n  action: Show exception\n", balloons)

    // The dialog waits for a line on standard input; this feeds one empty line as the answer.
    StandardInput.use(BufferedReader(StringReader("\n")))
    val dialog = TestHost.captureOut { runBlocking { JupyterNotification.showErrorDialog(project, IllegalStateException("disk full")) } }
    assertTrue(dialog.startsWith("[dialog] Jupyter\n  disk full\n  Stack trace\n  java.lang.IllegalStateException: disk full\n"), dialog)

    // The answer "Jupyter Settings" picks that button, after which the host prints the opened
    // settings page as "[settings] Jupyter".
    StandardInput.use(BufferedReader(StringReader("Jupyter Settings\n")))
    val login = TestHost.captureOut { runBlocking { JupyterNotification.showErrorDialog(project, JupyterLoginException("bad token")) } }
    // A login failure gets the extra "Jupyter Settings" button next to OK.
    assertTrue(login.contains("buttons: OK, Jupyter Settings\n[settings] Jupyter\n"), login)
  }

  @Test
  fun `comm messages reach the web view, replies to front-end requests count as front-end only`() {
    val editor = openNotebook("A")
    val notebookFile = editor.getNotebookFileOrNull()!!
    val gateway = JupyterWebFrontEndGateway(notebookFile, CoroutineScope(Dispatchers.Default))
    // Every message carries comm_id "w1" in its content; when parent is given, the parent header
    // is a COMM_MSG header with that id.
    fun message(id: String, type: JupyterMessageType, parent: String? = null) =
      JupyterMessage(JupyterMessageHeader(id, type), parent?.let { JupyterMessageHeader(it, JupyterMessageType.COMM_MSG) }, jackson.readTree("""{"comm_id":"w1"}"""))

    // A comm_open returns false, registers "w1" in CommStorage and is forwarded to the web view
    // client as its only message.
    assertFalse(gateway.processMessage(message("m1", JupyterMessageType.COMM_OPEN)))
    assertTrue(CommStorage.getOrInit(notebookFile).contains("w1"))
    val client = JupyterWebViewClient.getOrNull(editor)!!
    assertTrue(client.messages.single().contains(""""msg_type":"comm_open""""), client.messages.toString())

    // A stream reply to "request" returns false before any comm_msg with that parent has passed,
    // and true afterwards, as the m4 check shows.
    assertFalse(gateway.processMessage(message("m2", JupyterMessageType.STREAM, parent = "request")))
    gateway.processMessage(message("m3", JupyterMessageType.COMM_MSG, parent = "request"))
    assertTrue(gateway.processMessage(message("m4", JupyterMessageType.STREAM, parent = "request")))
    // Three of the four messages sent so far have reached the client.
    assertEquals(3, client.messages.size)
    // A comm_close removes the comm id from storage.
    gateway.processMessage(message("m5", JupyterMessageType.COMM_CLOSE))
    assertFalse(CommStorage.getOrInit(notebookFile).contains("w1"))
  }

  @Test
  fun `output changes go to the web view as one update, and the script loader sets the widgets online`() {
    val client = JupyterWebViewClient.getOrNull(openNotebook("A"))!!
    val buffer = JupyterPreviewOutputsBuffer(client)
    // o2 is added and then removed before any flush, so it appears in neither list, while "shown"
    // was never added here and stays in "removed".
    buffer.addOutput("o1", """{"text/plain":"1"}""", 0, true)
    buffer.addOutput("o2", "{}", 1, false)
    buffer.removeOutput("o2")
    buffer.removeOutput("shown")
    // Two change notifications still yield a single UpdateOutputs message.
    buffer.inlaysChanged()
    buffer.inlaysChanged()
    // The update is delivered asynchronously, so this polls for up to the default five seconds
    // before asserting.
    waitUntil { client.messages.isNotEmpty() }
    assertEquals(listOf("""UpdateOutputs {"removed":["shown"],"added":[{"outputId":"o1","data":{"text/plain":"1"},"index":0,"trusted":true}]}"""), client.messages)

    val scripts = JupyterWidgetScriptManager()
    // The IsOnline request with isOnline true passes through the processor to the manager and sets
    // its flag.
    runBlocking { processScriptRequest(ScriptLoaderMessageType.IPyWidgets_IsOnline, FrontToBackScriptMessage(mapOf("isOnline" to true)), JupyterScriptMessageProcessor(scripts)) }
    assertTrue(scripts.isOnline)
  }

  @Test
  fun `llm export cuts long output to its head and tail and stops at the budget`() {
    // No editor is needed here; the export works on a notebook read from a string.
    TestHost.start("light", Files.createTempDirectory("notebooks").toString())
    // The output is 2500 characters: 1000 x, 500 y, 1000 z.
    val output = "x".repeat(1000) + "y".repeat(500) + "z".repeat(1000)
    val notebook = JupyterNotebook.read(jackson.writeValueAsString(mapOf("cells" to listOf(
      mapOf("cell_type" to "code", "id" to "c1", "execution_count" to 3, "metadata" to emptyMap<String, Any>(), "source" to "print(s)",
            "outputs" to listOf(mapOf("output_type" to "stream", "name" to "stdout", "text" to output))),
      mapOf("cell_type" to "markdown", "metadata" to emptyMap<String, Any>(), "source" to "# End"),
    ))))
    // The export keeps the first and last 1000 characters and replaces the 500 in between with a
    // skip marker and a hint naming c1; the markdown cell has no id and is called "cell-1" after
    // its index 1.
    assertEquals("<cell id=\"c1\" execution_count=\"3\">print(s)</cell id=\"c1\">\n\n" + "x".repeat(1000) + "\n...[skipped 500 chars]...\n" +
                 "z".repeat(1000) + "\n\nOutput truncated. Use readNotebook with cell_id=\"c1\" to read the full output.\n\n" +
                 "<cell id=\"cell-1\" cell_type=\"markdown\"># End</cell id=\"cell-1\">", exportNotebookToLlmContext(notebook))
    // With a budget of 100 characters neither cell is written in full, and the tail lists both
    // ids.
    assertTrue(exportNotebookToLlmContext(notebook, totalLimit = 100).endsWith("2 more cell(s) truncated: c1, cell-1. Use readNotebook with cell_id to read individual cells."))
  }

  @Test
  fun `notebooks need a paid edition, except kotlin notebooks`() {
    // A Python notebook reports the feature as unavailable, while the same notebook with language
    // Kotlin reports it available.
    assertFalse(openNotebook("A").getNotebookFileOrNull()!!.jupyterFeatureAvailabilityChecker.isAvailable())
    assertTrue(openNotebook("A", language = "Kotlin").getNotebookFileOrNull()!!.jupyterFeatureAvailabilityChecker.isAvailable())
  }

  @Test
  fun `the notebook json mapper drops jetTransient keys at every level`() {
    // jetTransient keys go at the root, in a nested object and inside an array element, while
    // other keys such as "c" stay.
    val tree = jackson.readTree("""{"jetTransient":0,"a":{"jetTransient":1,"b":[{"jetTransient":2,"c":3}]}}""")
    assertEquals("""{"a":{"b":[{"c":3}]}}""", jackson.writeValueAsString(tree))
  }
}
