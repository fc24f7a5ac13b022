/*
 * Runs whole debugging sessions through the debugpy adapter with /usr/bin/python3. Each test
 * starts the host with the DEBUGPY backend selected and builds a PythonRunConfiguration. It runs
 * the configuration with the first program runner that accepts the Debug executor and then reads
 * the session from XDebuggerManager. waitFor polls for the asynchronous state the session reaches,
 * pausedSession adds a breakpoint before launch, and Children and Presentation turn the debugger's
 * tree callbacks into futures the test can await. Assertions check the captured stdout, the event
 * log and the state of the session.
 */
package com.intellij.python.dap

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.idea.TestHost
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.dap.DapSourceBreakpoint
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfiguration
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfigurationFactory
import com.intellij.python.dap.subprocess.PythonDapSubprocessType
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.debugger.PyLineBreakpointType
import com.jetbrains.python.run.PythonRunConfiguration
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.python.dap.xdebugger.DebugpyEdition
import com.intellij.python.dap.xdebugger.PyDapStepIntoAction
import com.intellij.python.dap.xdebugger.PythonDapStackFrame
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.pydev.PyDebugCallback
import com.jetbrains.python.debugger.settings.PyDebuggerSettings
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import com.intellij.platform.dap.impl.model.DapVariableBase
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablePresentationHint
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sessions over the real debugpy adapter (in the helpers locator's folder, for /usr/bin/python3). */
class PythonDapDebugTest {
  /**
   * JUnit creates a new instance for each test by default, so every test gets its own temporary
   * sources folder.
   */
  private val sources: Path = Files.createTempDirectory("sources")
  private val script: Path = sources.resolve("main.py").apply {
    writeText(
      "import sys\n\n\nclass Box:\n    def __init__(self):\n        self._hidden = 1\n        self.shown = 2\n" +
      "box = Box(); total = 0\nfor i in range(3):\n    total += i\nprint('total', total)\n"
    )
  }

  @AfterEach
  fun tearDown() = TestHost.stop()

  /**
   * input is passed to the host as standard input, which is where the backend-switch test gets its
   * answers. DEBUGPY is selected so that the debugpy runner accepts the configuration.
   */
  private fun start(input: String = ""): Project {
    TestHost.start("light", sources.toString(), input = input)
    return TestHost.project!!.also { PyDebuggerOptionsProvider.getInstance(it).selectedBackend = PyDebuggerBackend.DEBUGPY }
  }

  private fun debug(project: Project, program: Path = script): XDebugSession {
    val configuration = PythonRunConfiguration(project, PythonDapSubprocessConfigurationFactory(PythonDapSubprocessType(null, emptyMap()))).apply {
      sdk = python("Python 3.11.2")
      scriptName = program.toString()
    }
    // execute starts the session. single() then requires that exactly one session is listed by the
    // time execute returns.
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.first { it.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration) }
    runner.execute(ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project))
    return XDebuggerManager.getInstance(project).debugSessions.single()
  }

  /**
   * Polls every 50 ms and fails through check with an IllegalStateException naming what was
   * awaited if 30 seconds pass first.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `debugging a script runs it in debugpy and prints its output`() {
    // A fresh system path makes the adapter log base folder start empty, so the single() below
    // finds only this session's log folder.
    System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
    val project = start()
    // With debugpy logging on, the adapter writes its log files; the setting is turned off again
    // right after the session ends.
    PyDebuggerSettings.getInstance().isDebugpyLoggingEnabled = true
    val out = TestHost.captureOut {
      val session = debug(project)
      assertTrue(session.debugProcess is PythonDapDebugProcess)
      waitFor("the end of the session") { session.isStopped }
    }
    PyDebuggerSettings.getInstance().isDebugpyLoggingEnabled = false
    assertTrue(out.contains("total 3"), out)
    assertTrue(StandInEventLog.events.any { it.eventId == "launcher.started" })
    val logs = Files.list(PyDapLogHandler.getLogBaseDir()).use { it.toList() }.single()
    assertTrue(Files.list(logs).use { files -> files.anyMatch { it.fileName.toString().startsWith("debugpy.adapter-") } })
    System.clearProperty("idea.system.path")
  }

  /** A session paused on line 10 in its first round. */
  private fun pausedSession(project: Project): XDebugSession {
    val file = LocalFileSystem.getInstance().findFileByNioFile(script)!!
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(PyLineBreakpointType(), file, 9)
    // A session counts as paused once it has a current stack frame.
    return debug(project).also { session -> waitFor("the pause") { session.currentStackFrame != null } }
  }

  @Test
  fun `paused, the console evaluates, the frame shows its values and step into offers turning justMyCode off`() {
    val project = start()
    val out = TestHost.captureOut {
      val session = pausedSession(project)
      val process = session.debugProcess as PythonDapDebugProcess
      val results = mutableListOf<String>()
      // The callback records "ok" on success; the result of 1+2 appears as "3" in the output
      // checked at the end.
      process.consoleExec("1+2", callback(results))
      waitFor("the evaluation") { results.isNotEmpty() }
      assertEquals(listOf("ok"), results)

      val frame = session.currentStackFrame as PythonDapStackFrame
      val children = Children().also { frame.computeChildren(it) }.await()
      assertTrue(children.names.containsAll(listOf("box", "i", "sys", "total")), children.names.toString())
      // Special variables are kept in a bottom group rather than listed among the frame's names.
      assertEquals(listOf("Special Variables"), children.bottomGroups.map { it.name })
      val child = { name: String -> children.values[children.names.indexOf(name)] }
      assertEquals("int", Presentation().also { child("i").computePresentation(it, XValuePlace.TREE) }.awaitPresentation().type)
      val box = Children().also { child("box").computeChildren(it) }.await()
      // The protected attribute _hidden is not one of box's direct children; it is moved into the
      // Protected Attributes bottom group.
      assertTrue("shown" in box.names && "_hidden" !in box.names, box.names.toString())
      assertTrue(box.bottomGroups.map { it.name }.containsAll(listOf("Special Variables", "Protected Attributes")))
      // A hand-made ndarray variable whose presentation hint holds "shape: (3, 4)" checks that the
      // shape is appended to the type shown.
      val array = process.getPresentationFactory().createValue(process.dapDebugSession.commandProcessor, DapVariableBase.create(Variable().apply {
        name = "a"; type = "ndarray"; value = "[[0 0 0 0]...]"; presentationHint = VariablePresentationHint().apply { attributes = arrayOf("shape: (3, 4)") }
      }, null))
      assertEquals("ndarray: (3, 4)", Presentation().also { array.computePresentation(it, XValuePlace.TREE) }.awaitPresentation().type)

      val stepInto = (session as XDebugSessionImpl).topToolbar.getChildren(null).filterIsInstance<PyDapStepIntoAction>().single()
      val event = AnActionEvent.createEvent(DataContext { null }, stepInto.templatePresentation.clone(), "", ActionUiKind.NONE, null)
      stepInto.update(event)
      // While justMyCode is on, Step Into is disabled; its description explains why, and its
      // tooltip link offers to switch justMyCode off.
      assertFalse(event.presentation.isEnabled)
      assertEquals(PythonDapBundle.message("debugger.dap.step.into.all.code.unavailable.my.code.attach"), event.presentation.description)
      assertEquals(PythonDapBundle.message("debugger.dap.step.into.all.code.switch.link"), stepInto.getTooltipLink(null)!!.tooltip)

      // A debugpy telemetry event without a packageVersion sets the edition to EXTERNAL, and one
      // whose version ends in "+jb_bundled" sets it to BUNDLED.
      process.formatAndPrintOutput(OutputEventArguments().apply { category = "telemetry"; output = "debugpy"; data = mapOf<String, Any>() })
      assertEquals(DebugpyEdition.EXTERNAL, process.debugpyEdition.value)
      process.formatAndPrintOutput(OutputEventArguments().apply { category = "telemetry"; output = "debugpy"; data = mapOf("packageVersion" to "1.8.0+jb_bundled") })
      assertEquals(DebugpyEdition.BUNDLED, process.debugpyEdition.value)
      // Running the tooltip link turns justMyCode off in the run profile. After that, stepping
      // into all code becomes available.
      stepInto.getTooltipLink(null)!!.action()
      waitFor("justMyCode off") { process.isStepIntoAllCodeAvailable() }
      assertFalse((session.runProfile as PythonRunConfiguration).shouldDebugJustMyCode())
      session.stop()
    }
    // "3\n" is the console evaluation's result printed to the output.
    assertTrue(out.contains("3\n"), out)
  }

  @Test
  fun `switching the backend asks, and restarts the Python sessions on yes`() {
    // The two input lines answer the two backend-switch prompts: "no", then "yes".
    val project = start(input = "no\nyes\n")
    TestHost.captureOut {
      val session = pausedSession(project)
      val options = PyDebuggerOptionsProvider.getInstance(project)
      // After "no", switchBackend returns false and the paused session keeps running.
      assertFalse(options.switchBackend(PyDebuggerBackend.PYDEVD))
      assertFalse(session.isStopped)
      assertTrue(options.switchBackend(PyDebuggerBackend.PYDEVD))
      assertTrue(session.isStopped)
      // The old session is stopped and no longer listed, and the restarted one pauses again
      // because the breakpoint is still there.
      val restarted = XDebuggerManager.getInstance(project).debugSessions.single()
      waitFor("the restarted session's pause") { restarted.currentStackFrame != null }
      restarted.stop()
    }
    assertTrue(StandInEventLog.events.any { it.eventId == "backend.switched" && it.data["to"] == "PYDEVD" })
  }

  @Test
  fun `a child process gets its own session, which pauses at a breakpoint of the child`() {
    // The parent runs child.py with the interpreter it is running on, in the script's own folder,
    // then prints "parent done".
    val parent = sources.resolve("parent.py").apply {
      writeText("import subprocess, sys\nsubprocess.run([sys.executable, 'child.py'], cwd=sys.path[0])\nprint('parent done')\n")
    }
    val child = sources.resolve("child.py").apply { writeText("word = 'hi'\nprint('child says', word)\n") }
    val project = start()
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(PyLineBreakpointType(), LocalFileSystem.getInstance().findFileByNioFile(child)!!, 1)
    val out = TestHost.captureOut {
      val session = debug(project, parent)
      val sessions = XDebuggerManager.getInstance(project).debugSessions
      waitFor("the child session") { sessions.size == 2 }
      // The child's session is the one added after the parent's, so it is the last in the list.
      val childSession = sessions.last()
      assertTrue(childSession.runProfile is PythonDapSubprocessConfiguration)
      waitFor("the child's pause") { childSession.currentStackFrame != null }
      val children = Children().also { childSession.currentStackFrame!!.computeChildren(it) }.await()
      assertTrue("word" in children.names, children.names.toString())
      childSession.resume()
      waitFor("the end of both sessions") { session.isStopped && childSession.isStopped }
    }
    // Exactly one pause at the child's line; the parent has no breakpoint.
    assertEquals(1, Regex("paused at .*child.py:2").findAll(out).count(), out)
    assertTrue(out.contains("child says hi") && out.contains("parent done"), out)
  }

  @Test
  fun `a conditional line breakpoint stops there, and its removal holds on resume`() {
    val project = start()
    val file = LocalFileSystem.getInstance().findFileByNioFile(script)!!
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
    val breakpoint = breakpoints.addLineBreakpoint(PyLineBreakpointType(), file, 9, "i >= 1")
    val out = TestHost.captureOut {
      val session = debug(project)
      waitFor("the pause") { session.currentStackFrame != null }
      val sent: DapSourceBreakpoint = (session.debugProcess as PythonDapDebugProcess).dapDebugSession.breakpointManager.sourceBreakpoints.single()
      assertEquals(10, sent.position.position.line)
      assertEquals("i >= 1", sent.condition)
      // The breakpoint is removed before resuming. If the removal did not reach the adapter, the
      // loop would stop again at i = 2 and the single-pause assertion would fail.
      breakpoints.removeBreakpoint(breakpoint)
      session.resume()
      waitFor("the end of the session") { session.isStopped }
    }
    assertEquals(1, Regex("paused at .*main.py:10").findAll(out).count(), out)
    assertTrue(out.contains("total 3"), out)
  }
}

/**
 * The version string is passed as both the first and third Sdk argument; the runner tests change
 * it to check the version rules.
 */
fun python(version: String, home: String = "/usr/bin/python3"): Sdk = Sdk(version, home, version)

/**
 * Records "ok" on success or "error: <message>" on failure, so a test can wait for the list to
 * become non-empty.
 */
fun callback(results: MutableList<String>) = object : PyDebugCallback<String> {
  override fun ok(value: String) { results.add("ok") }
  override fun error(exception: PyDebuggerException) { results.add("error: ${exception.message}") }
}

/** A tree node that keeps what the debugger gives it. */
open class Children : XCompositeNode {
  /**
   * Completes only when a chunk marked last arrives; await blocks until then.
   */
  private val done = CompletableFuture<XValueChildrenList>()
  /**
   * The debugger can deliver children in several addChildren calls; names, values and groups from
   * all of them are gathered here.
   */
  private val collected = XValueChildrenList()

  override fun addChildren(children: XValueChildrenList, last: Boolean) {
    for (i in 0 until children.size()) collected.add(children.names[i], children.values[i])
    children.topGroups.forEach(collected::addTopGroup)
    children.bottomGroups.forEach(collected::addBottomGroup)
    if (last) done.complete(collected)
  }

  /**
   * An error completes the future exceptionally, so await throws an ExecutionException instead of
   * waiting out its 30 seconds.
   */
  override fun setErrorMessage(errorMessage: String) {
    done.completeExceptionally(IllegalStateException(errorMessage))
  }

  /**
   * Waits at most 30 seconds and throws a TimeoutException if no last chunk arrived.
   */
  fun await(): XValueChildrenList = done.get(30, TimeUnit.SECONDS)
}

/**
 * Extends Children, so the same node can receive both a value's presentation and its children.
 */
class Presentation : Children(), XValueNode {
  private val presentation = CompletableFuture<XRegularValuePresentation>()

  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    // The cast expects a regular presentation, whose type the tests compare.
    this.presentation.complete(presentation as XRegularValuePresentation)
  }

  override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {}

  fun awaitPresentation(): XRegularValuePresentation = presentation.get(30, TimeUnit.SECONDS)
}
