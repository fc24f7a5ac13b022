/*
 * Checks how the IDE drives a local daemon for remote development: the SSH wizard and
 * `RemDevStarter`, `jdws:` link sessions with their progress dialog, and remote workspaces in
 * recent projects. Fake `LocalDaemon` implementations are installed in the shared
 * `DaemonClient.running`, record what the IDE sends, and script the replies over the request and
 * response channels. Answers to the IDE's questions come from `StandardInput`, and the UI results
 * are read from the text the host prints, captured by `TestHost.captureOut`. `tearDown` clears the
 * daemon and the platform prefix so that no test sees another test's state.
 */
package com.intellij.platform.daemon

import com.intellij.idea.StandardInput
import com.intellij.idea.TestHost
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Disposer
import com.intellij.platform.daemon.connection.ssh.panels.RemDevStarter
import com.intellij.platform.daemon.connection.ssh.panels.SshConnectorView
import com.intellij.platform.daemon.connection.welcomeScreen.MultistagePanelContainer
import com.intellij.platform.daemon.connection.welcomeScreen.WELCOME_SCREEN_SELECT_TAB_TOPIC
import com.intellij.platform.daemon.connection.welcomeScreen.WelcomeScreenSelectTabListener
import com.intellij.platform.daemon.frontend.split.DaemonConnectionService
import com.intellij.platform.daemon.frontend.split.DaemonProgressDialog
import com.intellij.platform.daemon.workspaces.DaemonRecentProjectService
import com.intellij.platform.frontend.split.connection.comms.ConnectionProgressWindowProvider
import com.intellij.platform.frontend.split.connection.link.ConnectionFlowArguments
import com.intellij.platform.frontend.split.connection.link.LinkConnectionFlowHandler
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.application
import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.LocalDaemon
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ConnectSessionDaemonMessage.*
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonChannelStateModel
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.FrontendDownloadErrorType
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.*
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshConnectionInfo
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.Workspace
import java.awt.Container
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.net.URI
import java.nio.file.Files
import javax.swing.Action
import javax.swing.JTextField
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DaemonTest {
  /** Plays the daemon: records what the IDE sends and answers the start request with [answers]. */
  private class TestDaemon(private val answers: List<RemDevPrepareAndLaunchIdeResponse>) : LocalDaemon {
    /**
     * Each SSH connection the IDE opened, recorded only when the connection succeeds.
     */
    val ssh = mutableListOf<SshConnectionInfo>()
    /**
     * Every request the IDE sent, in order: the start request first, then one decision for each
     * question asked.
     */
    val requests = mutableListOf<RemDevPrepareAndLaunchIdeRequest>()

    /**
     * The host "unreachable" gets a null connection id, which the IDE turns into an
     * `IllegalStateException`; any other host is recorded and gets the fixed id "ssh-1".
     */
    override suspend fun initializeSshConnection(info: SshConnectionInfo): String? = if (info.host == "unreachable") null else "ssh-1".also { ssh += info }

    override suspend fun prepareAndLaunchIde(connectionId: String, requests: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
                                             responses: SendChannel<RemDevPrepareAndLaunchIdeResponse>) {
      // The daemon waits for the start request before it sends any answer.
      this.requests += requests.receive()
      for (answer in answers) {
        responses.send(answer)
        // After a question the daemon blocks until the IDE replies, so a scripted question with no
        // answer in the input would stall the launch.
        if (answer is RemDevPrepareAndLaunchIdeAsk) this.requests += requests.receive()
      }
    }
  }

  @BeforeEach
  fun setUp() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
  }

  @AfterEach
  fun tearDown() {
    // `running` is shared static state; without this reset the next test would talk to this test's
    // fake daemon.
    DaemonClient.running = null
    System.clearProperty("idea.platform.prefix")
    TestHost.stop()
  }

  /**
   * Queues the given text as the answers the IDE reads when it asks a question.
   */
  private fun input(text: String) = StandardInput.use(BufferedReader(StringReader(text)))

  /**
   * Walks the component tree depth-first and collects every text field, so callers can find a
   * step's single field however deeply it is nested.
   */
  private fun textFields(container: Container): List<JTextField> =
    container.components.flatMap { if (it is JTextField) listOf(it) else if (it is Container) textFields(it) else emptyList() }

  /**
   * Installs the daemon, launches the IDE for project path "/p" on the given SSH host, and returns
   * everything printed meanwhile.
   */
  private fun startIde(daemon: TestDaemon, host: String = "host"): String {
    DaemonClient.running = daemon
    return TestHost.captureOut { runBlocking { RemDevStarter.startIDE(SshConfig(host), "/p", javax.swing.JPanel()) } }
  }

  @Test
  fun `ssh wizard Done launches the remote IDE, a yes sends update and the end shows the info`() {
    // The daemon reports download progress, asks whether to update or use the installed 252.9, and
    // then reports that 253.1 started.
    val daemon = TestDaemon(listOf(RemDevPrepareAndLaunchIdeStateUpdate(0.5, DaemonChannelStateModel.Downloading),
                                   RemDevPrepareAndLaunchIdeAsk("update_or_use", "PyCharm", "252.9"),
                                   RemDevPrepareAndLaunchIdeFinished("253.1")))
    DaemonClient.running = daemon
    // The "yes" is queued before the wizard runs, so the question gets it and the IDE sends the
    // decision "update".
    input("yes\n")
    val wizard = SshConnectorView(Disposer.newDisposable()).component as MultistagePanelContainer<*>
    val out = TestHost.captureOut {
      // The first step parses "me@host:2222" into host "host", port 2222 and user "me", as the
      // first assertion below expects.
      textFields(wizard).single().text = "me@host:2222"
      // The first `next` leaves the host step for the path step; the second, from the path step,
      // starts the launch.
      runBlocking { wizard.next().join() }
      textFields(wizard).single().text = "/home/me/project"
      runBlocking { wizard.next().join() }
    }
    assertEquals(listOf(SshConnectionInfo("host", 2222, "me")), daemon.ssh)
    assertEquals(listOf(RemDevPrepareAndLaunchIdeStartRequest("PyCharm-P", "253.1", "/home/me/project"), RemDevPrepareAndLaunchIdeDecision("update")),
                 daemon.requests)
    assertTrue(out.contains("[progress] Initiating Remote Development Session"), out)
    assertTrue(out.contains("[progress] Downloading the IDE…"), out)
    assertTrue(out.contains("PyCharm 252.9 is installed on the host, 253.1 is requested"), out)
    assertTrue(out.contains("[info] Remote IDE started: The remote IDE 253.1 is running."), out)
  }

  @Test
  fun `wizard stays on a step without a host, Back from the first step opens the main connection tab`() {
    // Counts the requests to open the main connection tab published on the application message
    // bus.
    var opened = 0
    application.messageBus.connect().subscribe(WELCOME_SCREEN_SELECT_TAB_TOPIC, object : WelcomeScreenSelectTabListener {
      override fun openMainConnectionTab() {
        opened++
      }
    })
    val wizard = SshConnectorView(Disposer.newDisposable()).component as MultistagePanelContainer<*>
    val hostField = textFields(wizard).single()
    // With an empty host field `next` must not advance, so the same field instance is still the
    // only one shown.
    runBlocking { wizard.next().join() }
    assertSame(hostField, textFields(wizard).single())
    hostField.text = "host"
    // `next` followed by `back` returns to the first step without publishing anything.
    runBlocking { wizard.next().join(); wizard.back().join() }
    assertSame(hostField, textFields(wizard).single())
    assertEquals(0, opened)
    // `back` on the first step leaves the wizard and publishes exactly one request to open the
    // main connection tab.
    runBlocking { wizard.back().join() }
    assertEquals(1, opened)
  }

  @Test
  fun `launch ends with the error dialog on a download error and sends nothing for an unsupported IDE`() {
    // A download error ends the launch, so the `Finished("never")` answer sent after it must never
    // be printed.
    val out = startIde(TestDaemon(listOf(FrontendDownloadError(FrontendDownloadErrorType.NetworkError("http://localhost/c.tar")),
                                         RemDevPrepareAndLaunchIdeFinished("never"))))
    assertTrue(out.contains("[error] Cannot start the remote IDE: Network error while downloading http://localhost/c.tar"), out)
    assertFalse(out.contains("never"), out)

    // With platform prefix "Other" the IDE is unsupported, so it must not send even the start
    // request; `tearDown` clears the property.
    System.setProperty("idea.platform.prefix", "Other")
    val daemon = TestDaemon(emptyList())
    startIde(daemon)
    assertTrue(daemon.requests.isEmpty())
  }

  @Test
  fun `a failed ssh connection throws, a cancelled question aborts the launch`() {
    // The SSH step fails for the host "unreachable", which is expected to surface as an
    // `IllegalStateException`.
    assertThrows<IllegalStateException> { startIde(TestDaemon(emptyList()), "unreachable") }
    val daemon = TestDaemon(listOf(RemDevPrepareAndLaunchIdeAsk("only_stop", "PyCharm", "252.9"), RemDevPrepareAndLaunchIdeFinished("253.1")))
    // Answering "no" to the question cancels the launch, so only the start request reaches the
    // daemon.
    input("no\n")
    assertThrows<kotlinx.coroutines.CancellationException> { startIde(daemon) }
    assertEquals(1, daemon.requests.size)
  }

  /** Plays the daemon's side of a session: reports [messages], then keeps the session until the link ends it. */
  private class SessionDaemon(private vararg val messages: ConnectSessionDaemonMessage) : LocalDaemon {
    /**
     * Each session the IDE opened, recorded as "user@sessionId".
     */
    val sessions = mutableListOf<String>()
    /**
     * Completes when `connectSession` exits by any path, which lets a test wait until the link has
     * cancelled the daemon's side.
     */
    val ended = CompletableDeferred<Unit>()

    override suspend fun connectSession(sessionId: String, user: String, requests: ReceiveChannel<ConnectSessionClientMessage>,
                                        responses: SendChannel<ConnectSessionDaemonMessage>) {
      sessions += "$user@$sessionId"
      try {
        messages.forEach { responses.send(it) }
        // The session stays open until its coroutine is cancelled; `finally` then completes
        // `ended`.
        awaitCancellation()
      }
      finally {
        ended.complete(Unit)
      }
    }
  }

  /** Opens the link as the host does and returns the progress window that the provider gives it. */
  private fun link(url: String, user: String = "alice"): DaemonProgressDialog {
    // Only one link flow handler is expected, and `!!` relies on `createFlow` returning a flow for
    // a `jdws:` URI.
    runBlocking { LinkConnectionFlowHandler.EP_NAME.extensionList.single().createFlow(ConnectionFlowArguments(URI(url), user))!!.connect() }
    // Asks the progress-window provider for the link's window; the cast fails if the provider
    // returns any other window type.
    return ConnectionProgressWindowProvider.EP_NAME.extensionList.single().createConnectionProgressWindow(false, CoroutineScope(Dispatchers.Default)) as DaemonProgressDialog
  }

  /**
   * Polls every 20 ms for up to 5 seconds and returns quietly on timeout, so the assertion that
   * follows reports the failure.
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end && !condition()) Thread.sleep(20)
  }

  @Test
  fun `a jdws link shows the daemon's progress and warning, and the dialog closes once connected`() {
    // Progress and a warning come first; `Connected` is sent last, and the dialog is expected to
    // close with OK on it.
    val daemon = SessionDaemon(ConnectSessionProgress("Starting the IDE"), ConnectSessionWarning("Slow network"), ConnectSessionConnected)
    DaemonClient.running = daemon
    val out = TestHost.captureOut {
      val dialog = link("jdws:s1")
      waitFor { dialog.isOK }
      assertFalse(dialog.isShowing)
    }
    assertEquals(listOf("alice@s1"), daemon.sessions)
    // Only the progress and the warning are printed, each as a dialog line with the same key
    // prefix; `Connected` prints nothing.
    assertEquals(listOf("[dialog] jetbrains.client.tm: Starting the IDE", "[dialog] jetbrains.client.tm: Slow network"), out.lines().filter { it.isNotEmpty() })
  }

  /** Links to a daemon that reports [status], presses the dialog's button, which reads [button], and waits for the daemon's side to end. */
  private fun pressButtonAfter(status: ConnectSessionDaemonMessage, button: String) {
    // The fake daemon sends the one status message and then keeps the session open.
    val daemon = SessionDaemon(status)
    DaemonClient.running = daemon
    val dialog = link("jdws:s1")
    waitFor { dialog.isShowing }
    // The button label depends on the last status: "command.exit" after a fatal error, "Cancel"
    // while still in progress.
    assertEquals(button, dialog.cancelAction.getValue(Action.NAME))
    dialog.cancelAction.actionPerformed(null)
    // `ended` completes only once the daemon's session coroutine exits, so this proves the button
    // cancelled the link's work and did not just hide the dialog.
    runBlocking { withTimeout(5.seconds) { daemon.ended.await() } }
    assertFalse(dialog.isShowing)
    assertEquals(listOf("alice@s1"), daemon.sessions)
  }

  @Test
  fun `a fatal error turns Cancel into Exit, which ends the link's work`() = pressButtonAfter(ConnectSessionFatalError("Session expired"), "command.exit")

  @Test
  fun `Cancel while in progress ends the link's work`() = pressButtonAfter(ConnectSessionProgress("Starting the IDE"), "Cancel")

  @Test
  fun `only jdws links get a flow, and a second link replaces the first handler`() {
    val handler = LinkConnectionFlowHandler.EP_NAME.extensionList.single()
    // A `tcp:` URI gets no flow, the handler stays inactive, and no progress window is provided.
    assertNull(handler.createFlow(ConnectionFlowArguments(URI("tcp://localhost:5990"), "me")))
    assertFalse(handler.isActive())
    assertNull(ConnectionProgressWindowProvider.EP_NAME.extensionList.single().createConnectionProgressWindow(false, CoroutineScope(Dispatchers.Default)))

    val daemon = SessionDaemon()
    DaemonClient.running = daemon
    val first = link("jdws:s1")
    // A second link replaces the stored handler, so the service now holds bob and s2, and its
    // window is the one the second link got.
    val second = link("jdws:s2", "bob")
    val stored = DaemonConnectionService.getInstance().handler!!
    assertEquals("bob" to "s2", stored.user to stored.sessionId)
    assertTrue(handler.isActive())
    assertSame(stored.connectionProgressWindow, second)
    assertNotSame(first, second)
    waitFor { daemon.sessions.size == 2 }
    // Both sessions are still opened, but the order they start in can vary, so they are compared
    // as a set.
    assertEquals(setOf("alice@s1", "bob@s2"), daemon.sessions.toSet())
  }

  @Test
  fun `recent projects keep the remote workspaces of this IDE, opening one reports an error`() {
    // Builds a workspace whose environment and product code vary; every other field is fixed.
    fun workspace(id: String, environment: String, code: String) = IntellijWorkspace(id, "Title $id", "/$id", null, "Provider", environment, null, listOf(code))
    DaemonClient.running = object : LocalDaemon {
      // Three workspaces: "a" is local, "b" is remote with code "PY", and "c" is remote with code
      // "IU".
      override fun workspaces() = flowOf(listOf(Workspace("a"), Workspace("b"), Workspace("c")))

      override suspend fun intellijWorkspaces(ids: List<String>) = listOf(workspace("a", "Local", "PY"), workspace("b", "Remote", "PY"), workspace("c", "Remote", "IU"))

      // Opening reports step 1 of 2, printed as "50%", and then an error, which must become an
      // error notification.
      override suspend fun openWorkspace(workspaceId: String, requests: ReceiveChannel<OpenWorkspaceClientMessage>, responses: SendChannel<OpenWorkspaceDaemonMessage>) {
        responses.send(OpenWorkspaceDaemonMessage.OpenWorkspaceProgress(1, 2))
        responses.send(OpenWorkspaceDaemonMessage.OpenWorkspaceError("no host"))
      }
    }
    // Waits up to 5 seconds for the first non-empty recent-project list; only "b" must survive the
    // filtering.
    val recent = runBlocking { withTimeout(5.seconds) { service<DaemonRecentProjectService>().recentProjects.first { it.isNotEmpty() } } }
    assertEquals(listOf("b"), recent.map { it.projectId })

    val context = DataContext { if (it == CommonDataKeys.PROJECT.name) TestHost.project else null }
    val buffer = ByteArrayOutputStream()
    val original = System.out
    // `System.out` is swapped by hand because the notification arrives asynchronously, so output
    // must be collected until `waitFor` sees it; `finally` restores the stream even if opening
    // throws.
    System.setOut(PrintStream(buffer, true))
    try {
      recent.single().openProject(AnActionEvent(context, Presentation(), ActionPlaces.MAIN_MENU, null, CoroutineScope(Dispatchers.Default)))
      waitFor { "[notification" in buffer.toString() }
    }
    finally {
      System.setOut(original)
    }
    val out = buffer.toString()
    assertTrue(out.contains("[progress] Opening Title b"), out)
    assertTrue(out.contains("[progress] 50%"), out)
    assertTrue(out.contains("[notification ERROR] Cannot open the project"), out)
  }
}
