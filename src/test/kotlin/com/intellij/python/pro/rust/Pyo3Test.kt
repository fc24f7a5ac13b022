/*
 * Tests the PyO3 bridge between Python declarations and the Rust file src/lib.rs. It covers
 * go-to-declaration targets and gutter markers, skeleton refresh when a native binary appears,
 * debugpy attach arguments, and the debug runner's fallback without LLDB. Each test instance
 * writes LIB_RS into a new temp directory in its field initializers, and a test calls start() only
 * after any extra files it needs are written. Expected offsets are found by searching the current
 * file text, so edits to LIB_RS move them automatically. Event-log expectations are read from
 * StandInEventLog.events after the action under test.
 */
package com.intellij.python.pro.rust

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandlerBase
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.idea.TestHost
import com.intellij.internal.statistic.eventLog.StandInEventLog
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.psi.PsiElement
import com.intellij.python.dap.subprocess.PythonDapSubprocessConfigurationFactory
import com.intellij.python.dap.subprocess.PythonDapSubprocessType
import com.intellij.python.pro.rust.debugger.Pyo3DebugpyLaunchUnderLldbRunner
import com.intellij.python.pro.rust.debugger.buildDebugpyAttachArguments
import com.intellij.python.pro.sqlalchemy.decorated
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerOptionsProvider
import com.jetbrains.python.psi.impl.PyClassImpl
import com.jetbrains.python.psi.impl.PyFileImpl
import com.jetbrains.python.psi.impl.PyFunctionImpl
import com.jetbrains.python.run.PythonRunConfiguration
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The Python class Counter is declared in Rust as RsCounter through the name argument. The struct
 * has one field exposed with get and set and one hidden field, followed by a pymethods block, a
 * pyfunction and a pymodule named mymod.
 */
private const val LIB_RS = """use pyo3::prelude::*;

#[pyclass(name = "Counter")]
pub struct RsCounter {
    #[pyo3(get, set)]
    pub count: u32,
    hidden: u32,
}

#[pymethods]
impl RsCounter {
    fn bump(&mut self) { if self.count > 0 { fn inner() {} } }
}

#[pyfunction]
fn add(a: i64, b: i64) -> i64 { a + b }

#[pymodule]
fn mymod(m: &Bound<'_, PyModule>) -> PyResult<()> { Ok(()) }
"""

/** PyO3 navigation, skeleton refresh and native debugging, in a project with Rust sources. */
class Pyo3Test {
  private val sources: Path = Files.createTempDirectory("pyo3")
  /**
   * Written before start() is called, so the project opens with the Rust file already in place.
   */
  private val libRs: Path = sources.resolve("src").createDirectories().resolve("lib.rs").apply { writeText(LIB_RS) }

  @AfterEach
  fun tearDown() = TestHost.stop()

  private fun start(): Project = TestHost.start("light", sources.toString())!!.let { TestHost.project!! }

  /**
   * Returns the first occurrence in the current lib.rs text. For example, offsetOf("count:") lands
   * on the field declaration, not on self.count inside bump, and offsetOf("add(") lands on fn add.
   */
  private fun offsetOf(text: String) = libRs.readText().indexOf(text)

  /**
   * Renders each target as file:offset so lists compare as strings. A null list stays null, which
   * separates "no answer" from an empty result.
   */
  private fun where(targets: List<PsiElement>?) = targets?.map { "${it.containingFile!!.name}:${it.textOffset}" }

  @Test
  fun `python declarations navigate to their rust items, with gutter markers`() {
    val project = start()
    val add = PyFunctionImpl("add")
    val sub = PyFunctionImpl("sub")
    val bump = PyFunctionImpl("bump")
    val reset = PyFunctionImpl("reset")
    val count = decorated("count", "property")
    val counter = PyClassImpl("Counter", bump, reset, count)
    // The module is named mymod after the #[pymodule] function in LIB_RS.
    PyFileImpl(project, "mymod", add, sub, counter)
    val goto = ExtensionPointName<GotoDeclarationHandlerBase>("com.intellij.gotoDeclarationHandler").extensionList.single()
    // Passes offset -1 and a null editor, so the handler has to work from the element alone.
    val targets = { element: PsiElement -> goto.getGotoDeclarationTargets(element, -1, null)?.toList() }

    assertEquals(listOf("lib.rs:${offsetOf("add(")}"), where(targets(add.nameIdentifier)))
    // sub has no Rust counterpart, and the handler returns null rather than an empty array.
    assertNull(targets(sub.nameIdentifier))
    assertEquals(listOf("lib.rs:${offsetOf("bump")}"), where(targets(bump.nameIdentifier)))
    // reset is absent from the impl block, and the expected target is the RsCounter struct, so an
    // unmatched method lands on its class.
    assertEquals(listOf("lib.rs:${offsetOf("RsCounter {")}"), where(targets(reset.nameIdentifier)))
    // The Python property count maps to the #[pyo3(get, set)] field.
    assertEquals(listOf("lib.rs:${offsetOf("count:")}"), where(targets(count.nameIdentifier)))

    val provider = ExtensionPointName<RelatedItemLineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider").extensionList.single()
    val markers = { element: PsiElement -> mutableListOf<RelatedItemLineMarkerInfo<*>>().also { provider.collectNavigationMarkers(element, it) } }
    // Only the declarations that have Rust targets get markers; sub gets none, and the tooltip
    // names the Rust item kind and file.
    assertEquals(listOf("Go to the Rust field in lib.rs"), markers(count).map { it.lineMarkerTooltip })
    assertEquals(listOf("Go to the Rust class in lib.rs"), markers(counter).map { it.lineMarkerTooltip })
    assertEquals(emptyList<Any>(), markers(sub))
    @Suppress("UNCHECKED_CAST")
    val marker = markers(add).single() as RelatedItemLineMarkerInfo<PsiElement>
    assertEquals("Go to the Rust function in lib.rs", marker.lineMarkerTooltip)
    // Invokes the handler with no mouse event. Navigation shows up as the [navigate] line printed
    // by the host, ending in the target file and offset.
    val out = TestHost.captureOut { marker.navigationHandler!!(null, marker.element) }
    assertTrue(out.startsWith("[navigate] ") && out.trim().endsWith("lib.rs:${offsetOf("add(")}"), out)
    // The navigation records a navigation.used event with direction PYI_TO_RUST.
    assertTrue(StandInEventLog.events.any { it.eventId == "navigation.used" && it.data["direction"] == "PYI_TO_RUST" })
  }

  @Test
  fun `a new native module binary refreshes the skeletons once, other files nothing`() {
    val project = start()
    val listener = ExtensionPointName<AsyncFileListener>("com.intellij.vfs.asyncListener").getExtensionList(project).single()
    val dir = LocalFileSystem.getInstance().findFileByNioFile(sources)!!
    val added = PyFunctionImpl("added")
    PyFileImpl(project, "mymod", added)
    // The function added is unmatched at first, because lib.rs did not declare it when the project
    // started.
    assertEquals(emptyList<Any>(), Pyo3Matcher.findRustFunctionsForPython(added))
    // The Rust file on disk now declares added, but the matcher is expected to see it only after a
    // refresh is applied.
    libRs.writeText("$LIB_RS\n#[pyfunction]\nfn added() {}\n")

    // A versioned shared library name and a Rust source change do not trigger a refresh, so no
    // applier is returned.
    assertNull(listener.prepareChange(listOf(VFileCreateEvent(dir, "libfoo.so.1"), VFileContentChangeEvent(LocalFileSystem.getInstance().findFileByNioFile(libRs)!!))))
    // A CPython extension .so and an upper-case .PYD both count as native modules, and the two
    // events in one batch give a single applier.
    val applier = listener.prepareChange(listOf(VFileCreateEvent(dir, "mod.cpython-311-x86_64-linux-gnu.so"), VFileCreateEvent(dir, "MOD.PYD")))
    assertNotNull(applier)
    applier!!.afterVfsChange()
    // The refresh completes asynchronously, so the test polls every 20 ms for up to 10 seconds
    // until added is matched.
    val deadline = System.currentTimeMillis() + 10_000
    while (Pyo3Matcher.findRustFunctionsForPython(added).isEmpty()) {
      check(System.currentTimeMillis() < deadline) { "no refresh" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `attach arguments keep the session settings and drop the launch ones`() {
    // From the launch map only cwd and justMyCode survive, and python, program, args and env are
    // dropped. redirectOutput is forced to true although the launch had false, and
    // variablePresentation is added.
    val launch = mapOf("python" to "/usr/bin/python3", "program" to "main.py", "args" to listOf("-v"), "env" to mapOf("A" to "1"),
                       "cwd" to "/work", "justMyCode" to false, "redirectOutput" to false)
    assertEquals(mapOf("cwd" to "/work", "justMyCode" to false, "redirectOutput" to true, "variablePresentation" to mapOf("protected" to "inline")),
                 buildDebugpyAttachArguments(launch))
  }

  @Test
  fun `without lldb a pyo3 debug run falls back to the plain debugpy launch and logs why`() {
    val script = sources.resolve("main.py").apply { writeText("print('total', 1 + 2)\n") }
    val project = start()
    // Selects the debugpy backend before a runner is chosen; the runner check below expects the
    // PyO3 LLDB runner under this setting.
    PyDebuggerOptionsProvider.getInstance(project).selectedBackend = PyDebuggerBackend.DEBUGPY
    val configuration = PythonRunConfiguration(project, PythonDapSubprocessConfigurationFactory(PythonDapSubprocessType(null, emptyMap()))).apply {
      sdk = Sdk("Python 3.11.2", "/usr/bin/python3", "Python 3.11.2")
      scriptName = script.toString()
    }
    // The first registered runner that accepts the debug executor for this configuration must be
    // the LLDB runner.
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.first { it.canRun(DefaultDebugExecutor.EXECUTOR_ID, configuration) }
    assertTrue(runner is Pyo3DebugpyLaunchUnderLldbRunner)
    // Output is captured across the whole session. The loop polls every 50 ms for up to 30 seconds
    // until the single debug session stops.
    val out = TestHost.captureOut {
      runner.execute(ExecutionEnvironment(DefaultDebugExecutor.getDebugExecutorInstance(), runner, configuration, project))
      val session = XDebuggerManager.getInstance(project).debugSessions.single()
      val deadline = System.currentTimeMillis() + 30_000
      while (!session.isStopped) {
        check(System.currentTimeMillis() < deadline) { "the session did not end" }
        Thread.sleep(50)
      }
    }
    // Seeing total 3 shows that the plain debugpy launch still ran the script. The log also
    // records LLDB_UNAVAILABLE as the failure reason.
    assertTrue(out.contains("total 3"), out)
    assertTrue(StandInEventLog.events.any { it.eventId == "native.session.failed" && it.data["reason"] == "LLDB_UNAVAILABLE" })
  }
}
