/*
 * Tests the Python debug adapter integration: the event consumer wrapper, paged loading of a
 * structured variable's children, and the JupyterDebugAction launcher command running a cell under
 * the kernel's debugpy, with and without a line breakpoint. The first two tests use fakes in place
 * of the delegate and the debug server, while the last two start the host on a real notebook and
 * need a working kernel. The breakpoint test runs the action on its own thread, because the action
 * blocks while the session is paused.
 */
package com.intellij.jupyter.py

import com.intellij.idea.TestHost
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.dap.impl.JupyterFreshDapVariable
import com.intellij.jupyter.py.dap.impl.JupyterPyDapEventConsumer
import com.intellij.jupyter.py.dap.impl.adapter.JupyterPyDapAdapterHandle
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.jupyter.waitUntil
import com.intellij.jupyter.writeNotebook
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapEventConsumer
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.python.dap.Children
import com.intellij.python.dap.Presentation
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.frame.XValuePlace
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.Variable
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterPyDapTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `stopped events reach the delegate with allThreadsStopped false, other events as they are`() {
    val stops = mutableListOf<StoppedEventArguments>()
    val outputs = mutableListOf<OutputEventArguments>()
    val consumer = JupyterPyDapEventConsumer(object : DapEventConsumer {
      override fun output(args: OutputEventArguments) { outputs += args }
      override fun initialized() {}
      override fun stopped(args: StoppedEventArguments) { stops += args }
    })
    // The incoming allThreadsStopped true must reach the delegate as false.
    consumer.stopped(StoppedEventArguments().apply { reason = "breakpoint"; threadId = 3; allThreadsStopped = true })
    val output = OutputEventArguments().apply { output = "x" }
    consumer.output(output)
    assertEquals(listOf(Triple("breakpoint", 3, false)), stops.map { Triple(it.reason, it.threadId, it.allThreadsStopped) })
    // Output events pass through as the same object.
    assertEquals(listOf(output), outputs)
  }

  @Test
  fun `a structured variable's 250 children load fresh in batches of 100, 100 and 50`() {
    val requests = mutableListOf<Pair<Int?, Int?>>()
    val scope = object : CommandScope {
      override val server = object : IDebugProtocolServer {
        // Serves the slice from start up to start plus count, capped at 250, and the whole list
        // when both are missing.
        override fun variables(args: VariablesArguments): CompletableFuture<VariablesResponse> {
          requests += args.start to args.count
          val from = args.start ?: 0
          val to = minOf(250, from + (args.count ?: 250))
          return CompletableFuture.completedFuture(VariablesResponse().apply {
            variables = (from until to).map { i -> Variable().apply { name = "v$i"; value = "$i" } }.toTypedArray()
          })
        }
      }
    }
    // A nonzero variablesReference with 250 named children makes this a structured variable.
    val variable = JupyterFreshDapVariable.create(Variable().apply { name = "big"; value = ""; variablesReference = 7; namedVariables = 250 }) as DapStructuredVariable
    val batches = runBlocking { with(variable) { scope.loadVariables(null, 100) }.toList() }
    // Pages of 100 leave 150, then 50, then 0 remaining; the third request asks for 100 but gets
    // 50, because the server caps at 250.
    assertEquals(listOf(100 to 150, 100 to 50, 50 to 0), batches.map { it.variables.size to it.remaining })
    assertEquals("v249", batches.last().variables.last().name)
    assertEquals(listOf(0 to 100, 100 to 100, 200 to 100), requests)
  }

  @Test
  fun `the debug cell action runs the first code cell under the kernel's debugpy, and a second run finds the kernel's globals and reports its error`() {
    // The code cell counts its runs in the kernel's globals, so a second run in the same kernel
    // sees n = 2 and fails its assertion.
    val notebook = writeNotebook(Files.createTempDirectory("notebooks"), "md:# Demo", "n = globals().get('n', 0) + 1\nprint('run', n)\nassert n < 2, 'ran twice'")
    TestHost.start("light", notebook.parent.toString())
    val mutex = JupyterPyDapAdapterHandle.getDebugSessionMutex(BackedNotebookVirtualFile.of(LocalFileSystem.getInstance().findFileByNioFile(notebook)!!)!!)
    val first = TestHost.run("JupyterDebugAction $notebook")
    assertTrue(first.contains("Connected to the kernel's debugger\nrun 1\nDebugger disconnected\n"), first)
    // The session mutex is released after the output is printed, so this waits for it before the
    // second run.
    waitUntil { !mutex.isLocked }
    assertFalse(mutex.isLocked)
    val second = TestHost.run("JupyterDebugAction $notebook")
    // The second run reports the failure with the cell's output and the AssertionError.
    assertTrue(second.contains("Failed to execute the cell: run 2\n") && second.contains("AssertionError: ran twice"), second)
  }

  @Test
  fun `with a line breakpoint in the cell, the session pauses there and shows the frame's variables, then resumes to the end`() {
    val notebook = writeNotebook(Files.createTempDirectory("notebooks"), "x = 40\ny = x + 2\nprint('y is', y)")
    TestHost.start("light", notebook.parent.toString())
    val project = TestHost.project!!
    // The notebook's document: line 0 is the cell's marker, line 3 its print.
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(JupyterLineBreakpointType(), LocalFileSystem.getInstance().findFileByNioFile(notebook)!!, 3)
    var out = ""
    val run = thread { out = TestHost.run("JupyterDebugAction $notebook") }
    // Waits up to 30 s for the session to pause with a current frame.
    waitUntil(30_000) { XDebuggerManager.getInstance(project).currentSession?.currentStackFrame != null }
    val session = XDebuggerManager.getInstance(project).currentSession!!
    // Children collects the frame's variables, and await blocks until they are computed.
    val children = Children().also { session.currentStackFrame!!.computeChildren(it) }.await()
    val y = children.values[children.names.indexOf("y")]
    // The presentation of y shows 42, computed from x = 40.
    assertEquals("42", Presentation().also { y.computePresentation(it, XValuePlace.TREE) }.awaitPresentation().value)
    session.resume()
    // After resuming, the action thread is joined so its full output is in "out".
    run.join(30_000)
    assertTrue(out.contains("paused at $notebook:4\n") && out.contains("y is 42\nDebugger disconnected\n"), out)
  }
}
