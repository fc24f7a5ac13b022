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
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfigurationFactory
import com.intellij.python.dap.subprocess.PythonDapSubprocessType
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.debugger.PyLineBreakpointType
import com.jetbrains.python.run.PythonRunConfiguration
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Sessions over the real debugpy adapter (Debian's python3-debugpy, for /usr/bin/python3). */
class PythonDapDebugTest {
  private val sources: Path = Files.createTempDirectory("sources")
  private val script: Path = sources.resolve("main.py").apply {
    writeText("import sys\ntotal = 0\nfor i in range(3):\n    total += i\nprint('total', total)\n")
  }

  @AfterEach
  fun tearDown() = TestHost.stop()

  private fun start(): Project {
    TestHost.start("light", sources.toString())
    return TestHost.project!!.also { PyDebuggerOptionsProvider.getInstance(it).selectedBackend = PyDebuggerBackend.DEBUGPY }
  }

  private fun debug(project: Project): XDebugSession {
    val configuration = PythonRunConfiguration(project, PythonDapSubprocessConfigurationFactory(PythonDapSubprocessType(null, emptyMap()))).apply {
      sdk = python("Python 3.11.2")
      scriptName = script.toString()
    }
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.first { it.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration) }
    runner.execute(ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project))
    return XDebuggerManager.getInstance(project).debugSessions.single()
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(50)
    }
  }

  @Test
  fun `debugging a script runs it in debugpy and prints its output`() {
    val project = start()
    val out = TestHost.captureOut {
      val session = debug(project)
      assertTrue(session.debugProcess is PythonDapDebugProcess)
      waitFor("the end of the session") { session.isStopped }
    }
    assertTrue(out.contains("total 3"), out)
    assertTrue(StandInEventLog.events.any { it.eventId == "launcher.started" })
  }

  @Test
  fun `a conditional line breakpoint stops there, and its removal holds on resume`() {
    val project = start()
    val file = LocalFileSystem.getInstance().findFileByNioFile(script)!!
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
    val breakpoint = breakpoints.addLineBreakpoint(PyLineBreakpointType(), file, 3, "i >= 1")
    val out = TestHost.captureOut {
      val session = debug(project)
      waitFor("the pause") { session.currentStackFrame != null }
      val sent: DapSourceBreakpoint = (session.debugProcess as PythonDapDebugProcess).dapDebugSession.breakpointManager.sourceBreakpoints.single()
      assertEquals(4, sent.position.position.line)
      assertEquals("i >= 1", sent.condition)
      breakpoints.removeBreakpoint(breakpoint)
      session.resume()
      waitFor("the end of the session") { session.isStopped }
    }
    assertEquals(1, Regex("paused at .*main.py:4").findAll(out).count(), out)
    assertTrue(out.contains("total 3"), out)
  }
}

fun python(version: String, home: String = "/usr/bin/python3"): Sdk = Sdk(version, home, version)
