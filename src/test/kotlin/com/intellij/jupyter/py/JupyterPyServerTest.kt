/*
 * Checks the managed Jupyter server pieces: the jupyterlab command line and environment built for
 * the server process, the balloons shown for each server state, the module set up before
 * connecting to a remote notebook, and the helper path lookup through the helper provider
 * extension point. scriptSdk gives an SDK whose interpreter is a shell script, so createProcess
 * really launches the script and the test reads the arguments and environment back from its
 * standard output. Each test starts a light TestHost on a fresh temporary directory, and the host
 * is stopped after each test.
 */
package com.intellij.jupyter.py

import com.intellij.idea.TestHost
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStartError
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarted
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStarting
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRfsConnectionSetter
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.jupyter.core.jupyter.server.common.JupyterConnectionHandler
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerController
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerInfo
import com.intellij.jupyter.py.connections.managed.server.JupyterLabManagedServerStarter
import com.intellij.jupyter.py.connections.managed.server.JupyterServerProcessListener
import com.intellij.jupyter.py.connections.managed.server.searchCmdArgValue
import com.intellij.jupyter.py.helpers.JupyterPyHelperProvider
import com.intellij.jupyter.writeNotebook
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.sdk.pythonSdk
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** A Python SDK whose interpreter is a shell script of [body] (its arguments are "$@"). */
fun scriptSdk(body: String): Sdk {
  // The file is given a sh shebang and made executable so that it can be launched directly as the
  // interpreter.
  val script = Files.createTempFile("python", "").apply { writeText("#!/bin/sh\n$body\n"); toFile().setExecutable(true) }
  // The version strings only label the SDK; what runs is the script at the given path.
  return Sdk("Python 3.11", script.toString(), "Python 3.11.2")
}

class JupyterPyServerTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  private fun start(): Project {
    val dir = Files.createTempDirectory("notebooks")
    TestHost.start("light", dir.toString())
    return TestHost.project!!
  }

  @Test
  fun `the managed server runs jupyterlab with one long port option, the notebook dir, the debugging env and the helper paths`() {
    val project = start()
    val module = ModuleManager.getInstance(project).newModule("m")
    // The first output line echoes the process arguments; the second prints the two environment
    // variables joined by "|".
    val sdk = scriptSdk("echo \"\$@\"; echo \"\$PYDEVD_IPYTHON_COMPATIBLE_DEBUGGING|\$PYTHONPATH\"")
    val dir = Files.createTempDirectory("work").toString()
    // The backend is set before createProcess, and output[1] is checked against the environment
    // the process gets with it.
    PyDebuggerOptionsProvider.getInstance(project).selectedBackend = PyDebuggerBackend.DEBUGPY
    // Starts the server process with the given arguments, a fixed work dir and an extra variable
    // A=1, and returns everything the script printed.
    fun run(vararg args: String) =
      runBlocking { JupyterLabManagedServerStarter.createProcess(args.toList(), sdk, project, module, dir, mapOf("A" to "1")) }.process.inputReader().readLines()

    val output = run("--port-retries", "0", "--port", "9000", "--preferred-dir", "/w")
    // Worked trace: the "--port 9000" pair is taken out and written back as "--port=9000" after
    // --no-browser --allow-root, while --port-retries 0 and --preferred-dir /w keep their order,
    // and --notebook-dir is appended last.
    assertEquals("-m jupyterlab --port-retries 0 --preferred-dir /w --no-browser --allow-root --port=9000 --notebook-dir=$dir", output[0])
    // The debugging flag is "1" and PYTHONPATH is the single local helper path.
    assertEquals("1|" + JupyterPyHelperProvider.getLocalPaths(listOf("")).single(), output[1])
    // The short "-p 9000" and the joined "--port=9000" forms come out the same.
    assertEquals(List(2) { "-m jupyterlab --no-browser --allow-root --port=9000 --notebook-dir=$dir" }, listOf(run("-p", "9000")[0], run("--port=9000")[0]))
    // With no port given, no port option is added.
    assertEquals("-m jupyterlab --no-browser --allow-root --notebook-dir=$dir", run()[0])

    assertEquals("8888", searchCmdArgValue(listOf("--ip", "x", "--port=8888"), "--port"))
    assertEquals("8888", searchCmdArgValue(listOf("--port", "8888"), "--port"))
    // A flag at the end with no value yields null.
    assertNull(searchCmdArgValue(listOf("--port"), "--port"))
  }

  @Test
  fun `server state changes show balloons - started with its browser action, stopped and detached apart, start errors`() {
    val project = start()
    val shown = mutableListOf<Notification>()
    // Collects every notification published on the application bus while the states below are
    // sent.
    ApplicationManager.getApplication().messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) { shown += notification }
    })
    val controller = JupyterServerController(JupyterServerInfo(ModuleManager.getInstance(project).newModule("m")))
    // The connection URL is what the "started" balloon shows.
    controller.connectionHandler = JupyterConnectionHandler(URI("http://127.0.0.1:8888/lab?token=t"))
    val listener = ApplicationManager.getApplication().messageBus.syncPublisher(JupyterServerProcessListener.TOPIC)
    // The five states are published in this order, but only four balloons follow, because Starting
    // shows none.
    listOf(JupyterServerStarting(), JupyterServerStarted(), JupyterServerFinished(true), JupyterServerFinished(false), JupyterServerStartError(Exception("x")))
      .forEach { listener.serverStateChanged(controller, it) }

    // Finished(true) reads as stopped and Finished(false) as detached.
    assertEquals(listOf("Jupyter server started at http://127.0.0.1:8888/lab?token=t", "Jupyter server stopped", "Jupyter server detached",
                        "Jupyter server failed to start"), shown.map { it.content })
    assertEquals(listOf("jupyter.server.started", "jupyter.server.stopped", "jupyter.server.detached", "jupyter.server.start.error"), shown.map { it.displayId })
    // Only the started balloon is checked for its single browser action.
    assertEquals("Open in Browser", shown[0].actions.single().templatePresentation.text)
    // Index 3 is the start error, the only balloon checked for the ERROR type.
    assertEquals(NotificationType.ERROR, shown[3].type)
  }

  @Test
  fun `before connecting to a remote file its module is initialized once, with the project's SDK`() {
    val project = start()
    // The SDK only has to exist; its script does nothing.
    project.pythonSdk = scriptSdk("")
    val setter = JupyterRfsConnectionSetter.EP_NAME.extensionList.single()
    runBlocking {
      setter.beforeConnect(project, JupyterRemoteVirtualFile("/srv/a.ipynb"))
      // The second call for the same path must not add a module.
      setter.beforeConnect(project, JupyterRemoteVirtualFile("/srv/a.ipynb"))
    }
    val module = ModuleManager.getInstance(project).modules.single()
    assertEquals("Remote: /srv/a.ipynb", module.name)
    // The module gets the very SDK object the project holds.
    assertSame(project.pythonSdk, ModuleRootManager.getInstance(module).sdk)
  }

  @Test
  fun `the first applicable helper provider gives the paths of each backend's packages`() {
    val project = start()
    val file = BackedNotebookVirtualFile.of(LocalFileSystem.getInstance().findFileByNioFile(writeNotebook(Files.createTempDirectory("nb"), "x"))!!)!!
    // With no applicable provider registered, the helper root lookup throws.
    assertThrows(IllegalStateException::class.java) { JupyterPyHelperProvider.getHelperServerRoot(file, project) }
    // A provider whose paths are its fixed root resolved against each required package name.
    class Provider(private val applicable: Boolean) : JupyterPyHelperProvider {
      override val serverRoot: Path = Path.of("/helpers")
      override fun isApplicable(file: BackedNotebookVirtualFile, project: Project) = applicable
      override fun getPaths(file: BackedNotebookVirtualFile, project: Project, requiredPackages: List<String>) = requiredPackages.map { serverRoot.resolve(it) }
    }
    val point = ApplicationManager.getApplication().extensionArea.getExtensionPoint<JupyterPyHelperProvider>("com.intellij.jupyter.core.jupyterPyHelperProvider")
    // The non-applicable provider is registered first, so the lookup has to skip it.
    point.registerExtension(Provider(false), null)
    point.registerExtension(Provider(true), null)

    // For DEBUGPY the result is the root itself, so it asks for a single package name that
    // resolves to the root; for PYDEVD it asks for pydev and jupyter_debug.
    assertEquals(listOf(Path.of("/helpers")), JupyterPyHelperProvider.getSysPathInjections(file, project, PyDebuggerBackend.DEBUGPY))
    assertEquals(listOf(Path.of("/helpers/pydev"), Path.of("/helpers/jupyter_debug")), JupyterPyHelperProvider.getSysPathInjections(file, project, PyDebuggerBackend.PYDEVD))
    assertEquals(Path.of("/helpers"), JupyterPyHelperProvider.getHelperServerRoot(file, project))
  }
}
