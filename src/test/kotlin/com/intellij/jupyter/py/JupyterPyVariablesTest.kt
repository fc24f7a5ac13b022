/*
 * Checks the Python variables panel and the memory usage manager, mostly against Kernel, a fake
 * session that picks its answer by looking for substrings in the code it is sent. Panels are built
 * and read on the EDT through onEdt. Components are found by walking the Swing tree with
 * allComponents and all, and background updates are awaited with waitUntil before asserting. One
 * test instead runs a real interpreter and reaches the panel through the Jupyter Variables tool
 * window after running the toggle action.
 */
package com.intellij.jupyter.py

import com.intellij.idea.TestHost
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.openNotebook
import com.intellij.jupyter.py.environment.JupyterVariablesSizePanel
import com.intellij.jupyter.py.environment.memory.JupyterMemoryUsageManager
import com.intellij.jupyter.py.variables.toolwindow.ui.PythonJupyterVariableViewPanel
import com.intellij.jupyter.waitUntil
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.util.Disposer
import com.intellij.ui.InlineBanner
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.ColorIcon
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.python.dap.python
import com.intellij.util.ui.JBUI
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.sdk.pythonSdk
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Depth-first: each component is followed by all its descendants, recursing into every Container.
 */
fun Container.allComponents(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.allComponents() ?: emptyList()) }

inline fun <reified T : Component> Container.all(): List<T> = allComponents().filterIsInstance<T>()

/** Plays the notebook's kernel: the memory helper answers [memory]; the globals are x, y, z; sizes are x:12, y:40. */
class Kernel(val notebook: BackedNotebookVirtualFile) : JupyterNotebookSession {
  // Worked number: 3221225472 / 4294967296 = 0.75, which the panel shows as 75 % and as "3 GB / 4
  // GB". The field is volatile because tests change it while the panel reads it from other
  // threads.
  @Volatile var memory = "1073741824;3221225472;4294967296"

  init {
    // Installs this object as the notebook's session, so every kernel call made for that notebook
    // lands in execute below.
    JupyterExecutionManager.getInstanceOrCreate(TestHost.project!!, notebook).session = this
  }

  // A globals request gets tab-separated rows for x, y and z; a sizes request gets the memory line
  // followed by "x:12|y:40"; any other code gets just the memory line.
  override suspend fun execute(code: String): String = when {
    "_jb_describe_globals()" in code -> "x\tint\t\t\t1\ny\tlist\t(2,)\t\t[1, 2]\nz\tstr\t\t\t'a'\n"
    "print(get_var_sizes(" in code -> "$memory\nx:12|y:40\n"
    else -> memory + "\n"
  }
}

class JupyterPyVariablesTest {
  /**
   * Parent of the panels built in panel().
   */
  private val disposable = Disposer.newDisposable()

  @AfterEach
  fun tearDown() {
    // The panel is disposed before the host stops.
    Disposer.dispose(disposable)
    TestHost.stop()
  }

  /** The variables panel of a notebook with a kernel, the project's SDK listing these installed packages. */
  private fun panel(vararg packages: String): Pair<PythonJupyterVariableViewPanel, Kernel> {
    val notebook = openNotebook("x = 1").getNotebookFileOrNull()!!
    // The SDK script prints one package name per line, and an empty line when no package is given.
    TestHost.project!!.pythonSdk = scriptSdk(packages.joinToString("\n") { "echo $it" })
    val kernel = Kernel(notebook)
    // The Kernel is created before the panel, so its session is already installed when the panel's
    // constructor runs.
    return onEdt { PythonJupyterVariableViewPanel(TestHost.project!!, notebook, PyDebuggerBackend.DEBUGPY, disposable) } to kernel
  }

  /**
   * Runs block on the EDT with invokeAndWait and hands back its result; the cast is unchecked
   * because the holder starts out as null.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST") return result as T
  }

  private fun click(component: Component) = onEdt {
    // Buttons are pressed with doClick; any other component gets one synthetic single click at (0,
    // 0) sent straight to each of its mouse listeners.
    if (component is JButton) component.doClick()
    else component.mouseListeners.forEach { it.mouseClicked(MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)) }
  }

  private fun toggleIcon(panel: PythonJupyterVariableViewPanel) = onEdt {
    val action = ActionManager.getInstance().getAction("JupyterMemoryUsageToggleAction") as ToggleAction
    // The panel itself serves as the data context for the toggle action.
    val event = AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, action.templatePresentation.clone(), panel)
    action.update(event)
    // Asserts that the toggle is on, enabled and visible before returning its icon.
    assertTrue(action.isSelected(event) && event.presentation.isEnabledAndVisible)
    event.presentation.icon
  }

  @Test
  fun `the memory panel shows the helper's answer, and the toggle action's icon follows the usage`() {
    val (panel, kernel) = panel()
    panel.isMemoryUsagePanelVisible = true
    waitUntil { panel.getMemoryUsagePercent() == 75 }
    // An empty EDT task lets UI updates queued before it finish before the labels are read.
    onEdt {}
    val labels = panel.all<JBLabel>().map { it.text }
    assertTrue(labels.containsAll(listOf("Memory: 75 %", "3 GB / 4 GB")), labels.toString())
    // Two color icons in the warning colors, end color first.
    assertEquals(listOf(JBUI.CurrentTheme.ProgressBar.WARNING_END, JBUI.CurrentTheme.ProgressBar.WARNING), panel.all<JBLabel>().mapNotNull { (it.icon as? ColorIcon)?.iconColor })
    // At 75 % the toggle shows the warning kernel icon.
    assertSame(JupyterCoreIcons.KernelWarning, toggleIcon(panel))

    // 3951369912 / 4294967296 is about 0.92, which the panel shows as 92.
    kernel.memory = "1073741824;3951369912;4294967296"
    panel.isMemoryUsagePanelVisible = false
    // Hiding and then showing the panel again is how the test makes it read the new value.
    panel.isMemoryUsagePanelVisible = true
    waitUntil { panel.getMemoryUsagePercent() == 92 }
    assertSame(JupyterCoreIcons.KernelError, toggleIcon(panel))
  }

  @Test
  fun `at the launcher the variables tool window's panel shows the kernel's globals, its memory when toggled, and offers pympler`() {
    val notebook = openNotebook("x = 1").getNotebookFileOrNull()!!
    val project = TestHost.project!!
    project.pythonSdk = python("Python 3.11") // Debian's: psutil, no pympler
    // A real kernel sets x, so the tree should show only that global.
    runBlocking { JupyterExecutionManager.getInstanceOrCreate(project, notebook).execute("x = 41") }

    val action = "JupyterMemoryUsageToggleAction"
    // TestHost.run prints the action's presentation and then "performed".
    assertEquals("$action: text=Show Memory Usage, visible=true, enabled=true\n$action: performed\n", TestHost.run(action))
    val panel = ToolWindowManager.getInstance(project).getToolWindow("Jupyter Variables")!!.contentManager.getSelectedContent()!!.component as PythonJupyterVariableViewPanel
    val tree = panel.all<XDebuggerTree>().single()
    // Both the memory reading and the single tree row arrive asynchronously.
    waitUntil { panel.getMemoryUsagePercent() > 0 && tree.rowCount == 1 }
    assertTrue(onEdt { panel.all<JBLabel>().map { it.text } }.contains("Memory: ${panel.getMemoryUsagePercent()} %"))
    assertEquals("x = 41", onEdt { tree.getPathForRow(0).lastPathComponent.let { "$it = ${((it as XValueNodeImpl).valueContainer as PyDebugValue).value}" } })
    click(panel.all<JButton>().single { it.text == "Show Variables Size" })
    // With no pympler installed, asking for sizes brings up a banner offering to install it.
    waitUntil { onEdt { panel.all<InlineBanner>().isNotEmpty() } }
    assertTrue(onEdt { panel.all<InlineBanner>().single().all<JButton>().any { it.text == "Install pympler" } })
  }

  @Test
  fun `the manager keeps the sizes that the helper prints after its memory line`() {
    val kernel = panel().second
    val manager = JupyterMemoryUsageManager.getInstance(TestHost.project!!)
    // Only x and y are requested; the fake helper prints sizes for those two.
    runBlocking { manager.updateVariablesSizes(kernel.notebook, listOf("x", "y")) }
    // Sizes are parsed to Long, and z, which appears neither in the request nor in the output, has
    // no size.
    assertEquals(listOf(12L, 40L, null), listOf("x", "y", "z").map(manager::getVariableSize))
  }

  @Test
  fun `with pympler the size column fills from the manager, and sorting by size puts unknown sizes last`() {
    // Echoing "Pympler" makes the SDK list it as installed.
    val (panel, _) = panel("Pympler")
    panel.isMemoryUsagePanelVisible = true
    val tree = panel.all<XDebuggerTree>().single()
    // One row for each of the three fake globals.
    waitUntil { tree.rowCount == 3 }
    click(panel.all<JButton>().single { it.text == "Show Variables Size" })
    val sizes = panel.all<JupyterVariablesSizePanel>().single()
    // Each entry pairs a row index with its size text; z has none.
    waitUntil { sizes.sizeTexts().size == 2 }
    assertEquals(listOf(0 to "12 B", 1 to "40 B"), sizes.sizeTexts())

    click(panel.all<JLabel>().single { it.text == "Size" })
    val rows = { onEdt { (0 until tree.rowCount).map { tree.getPathForRow(it).lastPathComponent.toString() } } }
    // Sorting by size puts 40 B before 12 B and the unknown z last, and the sort settles
    // asynchronously.
    waitUntil { rows() == listOf("y", "x", "z") }
    assertEquals(listOf("y", "x", "z"), rows())
  }

  @Test
  fun `without pympler, a kernel at 30 percent with sizes on shows the warning banner with Install`() {
    val (panel, kernel) = panel()
    // 2147483648 / 4294967296 gives the 50 awaited below.
    kernel.memory = "1288490189;2147483648;4294967296"
    panel.isMemoryUsagePanelVisible = true
    waitUntil { panel.getMemoryUsagePercent() == 50 }
    click(panel.all<JButton>().single { it.text == "Show Variables Size" })
    waitUntil { onEdt { panel.all<InlineBanner>().isNotEmpty() } }
    val banner = onEdt { panel.all<InlineBanner>().single() }
    // The banner's message is the warning about the kernel's memory use.
    assertTrue(banner.message.startsWith("The kernel uses much memory"), banner.message)
    assertTrue(banner.all<JButton>().any { it.text == "Install pympler" })
  }
}
