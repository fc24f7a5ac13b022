/*
 * Tests debugpy pieces that need no live debugging session. These cover which configurations the
 * debugpy runner accepts, how launch arguments are built, and requests to PythonDapClient. Other
 * tests cover how adapter log folders are rotated and how service messages in terminal output are
 * split. The client is built with an event consumer that only records output events, so tests
 * assert on what reaches it. tearDown resets the registry key and system path that some tests
 * change.
 */
package com.intellij.python.dap

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ProgramRunner
import com.intellij.idea.TestHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapStartRequest
import com.intellij.python.community.execService.ProcessEvent
import com.intellij.python.dap.run.providers.mapTestPathArgumentsToDebugpyTarget
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfigurationFactory
import com.intellij.python.dap.subprocess.PythonDapSubprocessType
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.run.PythonRunConfiguration
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PythonDapTest {
  private val sources: Path = Files.createTempDirectory("sources")

  @AfterEach
  fun tearDown() {
    TestHost.stop()
    // Tests switch the debugpy registry key off, so it is reset here so that later tests do not
    // see a disabled runner.
    Registry.get("debugpy.dap.is.enable").resetToDefault()
    System.clearProperty("idea.system.path")
  }

  private fun start(): Project {
    TestHost.start("light", sources.toString())
    return TestHost.project!!.also { PyDebuggerOptionsProvider.getInstance(it).selectedBackend = PyDebuggerBackend.DEBUGPY }
  }

  private fun configuration(project: Project) =
    PythonRunConfiguration(project, PythonDapSubprocessConfigurationFactory(PythonDapSubprocessType(null, emptyMap()))).apply {
      sdk = python("Python 3.11.2")
      scriptName = "main.py"
    }

  /**
   * The consumer records only output events; the other callbacks do nothing. The client runs on
   * its own SupervisorJob scope.
   */
  private fun client(project: Project, outputs: MutableList<OutputEventArguments>) = PythonDapClient(project, object : DapEventConsumer {
    override fun output(args: OutputEventArguments) { outputs.add(args) }
    override fun initialized() {}
    override fun stopped(args: StoppedEventArguments) {}
    override fun terminated() {}
  }, PyDebugAdapterDescriptor(), CoroutineScope(SupervisorJob()), null)

  @Test
  fun `debugpy takes Python 3_9 and newer under the Debug executor, with its registry key and backend`() {
    val project = start()
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.filterIsInstance<PythonDebugpyBackendRunner>().single()
    val configuration = configuration(project)
    // The runner is accepted with the Debug executor and rejected with "Run". Each later check
    // changes one condition: version 3.8.10 is rejected, and 3.9.0 is rejected only while the
    // registry key is off or PYDEVD is selected.
    assertTrue(runner.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
    assertFalse(runner.canRun("Run", configuration))
    configuration.sdk = python("Python 3.8.10")
    assertFalse(runner.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
    configuration.sdk = python("Python 3.9.0")
    Registry.get("debugpy.dap.is.enable").setValue(false)
    assertFalse(runner.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
    Registry.get("debugpy.dap.is.enable").resetToDefault()
    PyDebuggerOptionsProvider.getInstance(project).selectedBackend = PyDebuggerBackend.PYDEVD
    assertFalse(runner.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration))
  }

  @Test
  fun `the launch arguments carry the debugpy configuration of a program or a module`() {
    val project = start()
    // The interpreter options are split on spaces, while the quoted script parameter "b c" stays
    // one argument, giving ["a", "b c"].
    val configuration = configuration(project).apply {
      interpreterOptions = "-X dev"
      scriptParameters = "a \"b c\""
      workingDirectory = sources.toString()
      envs = mutableMapOf("A" to "1")
    }
    val launch = createPythonDapLaunchArguments(configuration)
    assertEquals(DapStartRequest.Launch, launch.request)
    val arguments = launch.arguments
    assertEquals("/usr/bin/python3", arguments["python"])
    assertEquals(listOf("-X", "dev"), arguments["pythonArgs"])
    // The relative scriptName comes out as an absolute path inside sources.
    assertEquals(sources.resolve("main.py").toString(), arguments["program"])
    assertEquals(listOf("a", "b c"), arguments["args"])
    assertEquals(sources.toString(), arguments["cwd"])
    assertEquals(true, arguments["justMyCode"])
    val env = arguments["env"] as Map<*, *>
    assertEquals("1", env["A"])
    // The launch environment keeps the user's A=1 and also gets PYTHONPATH set to the sources
    // folder.
    assertEquals(sources.toString(), env["PYTHONPATH"])

    // In module mode the scriptName is sent under "module" instead of "program".
    configuration.isModuleMode = true
    configuration.scriptName = "pkg.tool"
    assertEquals("pkg.tool", createPythonDapLaunchArguments(configuration).arguments["module"])
    val testArguments = listOf("--path", "/p/t.py::C::test", "--", "--path")
    // These test-path arguments come back unchanged, including the "--path" that follows "--".
    assertEquals(testArguments, mapTestPathArgumentsToDebugpyTarget(configuration.sdk, testArguments))
  }

  @Test
  fun `runInTerminal starts the launcher, answers its pid and forwards its output`() {
    val project = start()
    val outputs = CopyOnWriteArrayList<OutputEventArguments>()
    val response = client(project, outputs).runInTerminal(RunInTerminalRequestArguments().apply {
      args = arrayOf("/usr/bin/python3", "-c", "print(1)")
      cwd = sources.toString()
    }).get(30, TimeUnit.SECONDS)
    // The response carries a positive process id for the launcher that was started.
    assertTrue(response.processId > 0)
    val deadline = System.currentTimeMillis() + 30_000
    // Chunks go out as read, so a line may come in pieces.
    while (outputs.filter { it.category == "stdout" }.joinToString("") { it.output } != "1\n") {
      check(System.currentTimeMillis() < deadline) { "no output: $outputs" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `a child session that cannot start fails its request and is not listed`() {
    val project = start()
    val client = client(project, mutableListOf())
    // port is typed Any so that the second check can send the string "x" as the port.
    val startChild = { port: Any ->
      client.startDebugging(StartDebuggingRequestArguments().apply {
        configuration = mapOf("name" to "child", "connect" to mapOf("host" to "127.0.0.1", "port" to port))
      })!!
    }
    // With the key off, no runner accepts the child, so the request's future fails with that
    // message.
    Registry.get("debugpy.dap.is.enable").setValue(false)
    val failure = assertThrows<ExecutionException> { startChild(5678).get(30, TimeUnit.SECONDS) }
    assertEquals("No program runner for Debug", failure.cause?.message)

    Registry.get("debugpy.dap.is.enable").resetToDefault()
    // A port that is not a number fails with the invalid-port message, and neither failure leaves
    // a session listed.
    val error = assertThrows<ExecutionException> { startChild("x").get(30, TimeUnit.SECONDS) }
    assertEquals(PythonDapBundle.message("pythonDap.subprocess.invalid.port.in.connect.parameter", "x"), error.cause?.message)
    assertEquals(emptyList<Any>(), XDebuggerManager.getInstance(project).debugSessions)
  }

  @Test
  fun `debugpy's sockets are reported once each, internal ones never`() {
    val project = start()
    val outputs = mutableListOf<OutputEventArguments>()
    val client = client(project, outputs)
    // The same pair of sockets is reported twice. Only the non-internal one produces a line, and
    // only the first time.
    val sockets = DebugpySocketsEventArguments(listOf(DebugpySocketInfo("127.0.0.1", 5678), DebugpySocketInfo("127.0.0.1", 5679, internal = true)))
    client.debugpySockets(sockets)
    client.debugpySockets(sockets)
    assertEquals(listOf("Debugger listening on 127.0.0.1:5678\n"), outputs.map { it.output })
  }

  @Test
  fun `each session gets a new adapter log folder, and only the newest three stay`() {
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val base = PyDapLogHandler.getLogBaseDir()
    // Four older folders, named 20200101_000001_x through _000004_x, are created before the new
    // one.
    val old = (1..4).map { base.resolve("20200101_00000${it}_x").createDirectories() }
    val created = PyDapLogHandler.createLogDir()
    val kept = Files.list(base).use { dirs -> dirs.map { it.name }.sorted().toList() }
    // Sorted by name, the two oldest folders are deleted, and the newest three remain: old[2],
    // old[3] and the created one.
    assertEquals(listOf(old[2].name, old[3].name, created.name), kept)
  }

  @Test
  fun `a service message after other text gets a line of its own`() = runBlocking {
    val outputs = mutableListOf<OutputEventArguments>()
    val listener = RunInTerminalOutputListener { outputs.add(it) }
    // On stdout, text before ##teamcity is split onto its own line and the message gets a newline.
    // The same text on stderr is not split; it only gets a trailing newline.
    listener.emit(ProcessEvent.ProcessOutput(ProcessEvent.OutputType.STDOUT, "foo##teamcity[testFinished]"))
    listener.emit(ProcessEvent.ProcessOutput(ProcessEvent.OutputType.STDERR, "foo##teamcity[testStarted name='t']"))
    assertEquals(
      listOf("foo\n##teamcity[testFinished]\n" to "stdout", "foo##teamcity[testStarted name='t']\n" to "stderr"),
      outputs.map { it.output to it.category },
    )
  }
}
