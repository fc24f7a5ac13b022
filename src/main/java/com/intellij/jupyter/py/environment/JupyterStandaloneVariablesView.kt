/*
 * Shows a notebook's variables in the debugger's standalone variables tree and wraps that tree in
 * a larger panel. The panel adds a memory usage bar above the tree and a per-variable size column
 * to its left. The super constructor gets a placeholder Python stack frame backed by the
 * notebook's runtime frame accessor. The init block then creates the size delegate and subscribes
 * to the registry flag. The panel is built lazily on the first getPanel call and then reused.
 * Memory readings from polling or one-shot updates are applied on the EDT through this view's own
 * coroutine scope, which dispose cancels.
 */
package com.intellij.jupyter.py.environment

import com.intellij.ide.util.PropertiesComponent
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.py.environment.frame.JupyterRuntimeFrameAccessor
import com.intellij.jupyter.py.environment.frame.JupyterRuntimeStackFrame
import com.intellij.jupyter.py.environment.memory.JupyterMemoryUsageController
import com.intellij.jupyter.py.environment.memory.JupyterMemoryUsageManager
import com.intellij.jupyter.py.stat.JupyterMemoryUsageCollector
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.platform.util.coroutines.childScope
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeState
import com.intellij.xdebugger.impl.ui.tree.nodes.XStackFrameNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Wraps XStandaloneVariablesView and extends it with memory usage panel.
 */
internal class JupyterStandaloneVariablesView(
  project: Project,
  private val notebookVirtualFile: BackedNotebookVirtualFile,
  variablesBackend: PyDebuggerBackend
) : XStandaloneVariablesView(project, PyDebuggerEditorsProvider(), createDummyStackFrame(project, notebookVirtualFile, variablesBackend), false) {
  /**
   * Child of the shared Jupyter scope, named after the notebook file; every launchInNotebookScope
   * call runs here, so cancelling it in dispose drops pending UI updates.
   */
  private val scope: CoroutineScope = JupyterCoroutine.Utils.scope.childScope("JupyterStandaloneVariablesView for ${notebookVirtualFile.file.name}")
  // Not yet set while the super constructor builds the first tree
  private lateinit var sizeDelegate: JupyterVariablesSizeDelegate
  /**
   * Built on first access, which can come from createMainPanel, the registry listener or a memory
   * update. Its initial visibility follows the same two flags as isMemoryUsageShown, and its size
   * toggle shows or hides the size column.
   */
  private val memoryUsageController: JupyterMemoryUsageController by lazy {
    JupyterMemoryUsageController(tree.project, notebookVirtualFile, scope, this).apply {
      component.isVisible = isMemoryUsageShown()
      onRefreshSizes = ::refreshVariablesSizes
      onToggleVariablesSize = { visible ->
        sizeDelegate.setVisible(visible)
      }
    }
  }
  /**
   * Coalesces bursts of repaint requests, such as many viewport events while scrolling, into one
   * pending EDT task; it is cleared only after that task has run.
   */
  private var repaintScheduled = false
  private val mainPanel: JPanel by lazy { createMainPanel() }
  /**
   * getPanel returns this, so the wrapping panel is created once and the same instance is returned
   * every time.
   */
  private val cachedPanel: JComponent by lazy { mainPanel }
  /**
   * Stays -1 until a reading with a positive total arrives.
   */
  private var currentMemoryUsagePercent: Int = -1

  init {
    sizeDelegate = JupyterVariablesSizeDelegate(
      tree = tree,
      project = project,
      notebookFile = notebookVirtualFile,
      onRefreshSizes = ::refreshVariablesSizes,
      scheduleRepaint = ::scheduleRepaint,
      invokeAndWaitUpdateView = ::invokeAndWaitUpdateView
    )
    // The listener is registered with this view as parent disposable, so it is removed when the
    // view is disposed; each flag change re-evaluates panel visibility.
    com.intellij.openapi.util.registry.Registry.get("jupyter.variables.memory.usage").addListener(object
                                                                                                  : RegistryValueListener {
      override fun afterValueChanged(value: RegistryValue) {
        updateMemoryPanelVisibility()
      }
    }, this)
  }

  override fun doCreateNewRootNode(stackFrame: XStackFrame?, stateToRecover: XDebuggerTreeState?): XValueContainerNode.Root<*> {
    // The super constructor calls this before sizeDelegate is assigned, hence the isInitialized
    // check. When size-descending sorting is on, the frame is wrapped in SizeSortingStackFrame;
    // otherwise the default root is used.
    return if (stackFrame != null && ::sizeDelegate.isInitialized && sizeDelegate.sortedBySizeDescending) {
      XStackFrameNode(tree, SizeSortingStackFrame(stackFrame, tree.project), stateToRecover)
    }
    else super.doCreateNewRootNode(stackFrame, stateToRecover)
  }

  private fun scheduleRepaint() {
    if (repaintScheduled) return
    repaintScheduled = true
    // Runs on the EDT: recomputes cached sizes, repaints the size column, then lets the next
    // request schedule again.
    launchInNotebookScope {
      sizeDelegate.updateCachedSizes()
      sizeDelegate.component.repaint()
      repaintScheduled = false
    }
  }

  private fun refreshVariablesSizes() {
    launchInNotebookScope {
      sizeDelegate.refreshVariablesSizes()
    }
  }

  private fun createMainPanel(): JPanel {
    // Calls the base implementation directly because getPanel is overridden to return cachedPanel,
    // which is itself being initialised here.
    val treePanelWrapper = super.getPanel()
    val scrollPane = UIUtil.findComponentOfType(treePanelWrapper, JScrollPane::class.java)
    // Any viewport change, such as scrolling or resizing, schedules a size-column update and
    // repaint.
    scrollPane?.viewport?.addChangeListener { scheduleRepaint() }
    val variablesHeader = createVariablesHeader()
    // Keeps the width but copies the variables header's height, so the size column and the tree
    // start at the same vertical offset.
    sizeDelegate.headerPanel.preferredSize = Dimension(
      sizeDelegate.headerPanel.preferredSize.width,
      variablesHeader.preferredSize.height
    )

    val mainPanel = JPanel(BorderLayout()).apply {
      add(memoryUsageController.component, BorderLayout.NORTH)
      add(createContentPanel(variablesHeader, treePanelWrapper), BorderLayout.CENTER)
    }
    // Polling for this notebook stops on disposal, but only once the panel has been built.
    Disposer.register(this) {
      JupyterMemoryUsageManager.getInstance(tree.project).stopPolling(notebookVirtualFile)
    }
    return mainPanel
  }

  private fun createVariablesHeader(): JPanel {
    return JPanel(BorderLayout()).apply {
      isOpaque = false
      add(JLabel(JupyterBundle.message("jupyter.variables.memory.variables.header")), BorderLayout.WEST)
      border = JBUI.Borders.empty(4, 8)
    }
  }

  private fun createContentPanel(variablesHeader: JPanel, treePanelWrapper: JComponent): JPanel {
    return JPanel(BorderLayout()).apply {
      add(JPanel(BorderLayout()).apply {
        add(sizeDelegate.component, BorderLayout.CENTER)
        isOpaque = false
      }, BorderLayout.WEST)

      add(JPanel(BorderLayout()).apply {
        add(variablesHeader, BorderLayout.NORTH)
        add(treePanelWrapper, BorderLayout.CENTER)
        isOpaque = false
      }, BorderLayout.CENTER)
      border = JBUI.Borders.emptyLeft(4)
    }
  }

  override fun getPanel(): JComponent {
    return cachedPanel
  }

  fun isMemoryUsageShown(): Boolean {
    // Both the registry flag and the application-level stored property must be true; the property
    // defaults to false.
    return Registry.`is`("jupyter.variables.memory.usage") &&
           PropertiesComponent.getInstance().getBoolean(MEMORY_USAGE_VISIBLE_KEY, false)
  }

  fun setMemoryUsageShown(state: Boolean) {
    // Enabling is ignored while the registry flag is off; disabling always goes through.
    if (state && !Registry.`is`("jupyter.variables.memory.usage")) return

    JupyterMemoryUsageCollector.logPanelToggled(state)
    PropertiesComponent.getInstance().setValue(MEMORY_USAGE_VISIBLE_KEY, state)
    updateMemoryPanelVisibility()

    if (state) {
      // Each polling callback hops onto the EDT before touching the controller.
      JupyterMemoryUsageManager.getInstance(tree.project).startPolling(notebookVirtualFile) { mem, used, total ->
        launchInNotebookScope {
          memoryUsageController.updateValues(used, total, mem)
          updateToggleActionIcon(used, total)
        }
      }
    }
  }

  private fun updateMemoryPanelVisibility() {
    val shouldBeVisible = Registry.`is`("jupyter.variables.memory.usage") &&
                          PropertiesComponent.getInstance().getBoolean(MEMORY_USAGE_VISIBLE_KEY, false)
    memoryUsageController.component.isVisible = shouldBeVisible
    // Hiding the panel also stops polling, resets the controller's size-toggle state and hides the
    // size column, so no stale sizes remain visible.
    if (!shouldBeVisible) {
      JupyterMemoryUsageManager.getInstance(tree.project).stopPolling(notebookVirtualFile)
      memoryUsageController.resetVariablesSizeState()
      sizeDelegate.setVisible(false)
    }
  }

  fun updateMemoryUsage() {
    if (!isMemoryUsageShown()) return
    // One-shot request, unlike the continuous polling started in setMemoryUsageShown.
    JupyterMemoryUsageManager.getInstance(tree.project).updateMemoryUsage(notebookVirtualFile) { mem, used, total ->
      launchInNotebookScope {
        memoryUsageController.updateValues(used, total, mem)
        updateToggleActionIcon(used, total)
      }
    }
  }

  fun invokeAndWaitUpdateView() {
    // Rebuilds the tree from the current frame, keeping its expanded state, then requests fresh
    // memory values. Sizes are refetched only when memory usage is shown and the size column is
    // visible.
    buildTreeAndRestoreState(myStackFrame, false)
    updateMemoryUsage()
    if (isMemoryUsageShown() && ::sizeDelegate.isInitialized && sizeDelegate.isVisible) {
      refreshVariablesSizes()
    }
  }

  /**
   * Defaults to the EDT because every caller updates Swing components.
   */
  private fun launchInNotebookScope(context: CoroutineContext = Dispatchers.EDT, block: suspend CoroutineScope.() -> Unit) {
    scope.launch(context, block = block)
  }

  private fun updateToggleActionIcon(usedMem: Long, totalMem: Long) {
    // A zero or negative total leaves the previous percentage unchanged and avoids division by
    // zero.
    if (totalMem <= 0) return
    // Multiplying before dividing keeps precision in Long arithmetic; for example, used 3 and
    // total 8 give 300 / 8 = 37, truncated.
    currentMemoryUsagePercent = (usedMem * 100 / totalMem).toInt()
  }

  fun getMemoryUsagePercent(): Int {
    return currentMemoryUsagePercent
  }

  override fun dispose() {
    // Cancels the scope before the base disposal, so queued EDT tasks do not run against disposed
    // components.
    scope.cancel()
    super.dispose()
  }

  private companion object {
    private const val MEMORY_USAGE_VISIBLE_KEY = "jupyter.memory.usage.panel.visible"

    /**
     * Builds the placeholder frame the tree starts from, with blank frame info. The DEBUGPY
     * backend gets JupyterRuntimeStackFrame and any other backend gets a plain PyStackFrame; both
     * share the same runtime frame accessor.
     */
    fun createDummyStackFrame(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, variablesBackend: PyDebuggerBackend): PyStackFrame =
      JupyterRuntimeFrameAccessor.create(project, notebookVirtualFile, variablesBackend).let {
        PyStackFrameInfo("", "", "", null).run {
          if (variablesBackend == PyDebuggerBackend.DEBUGPY) JupyterRuntimeStackFrame(project, it, this, null)
          else PyStackFrame(project, it, this, null)
        }
      }
  }
}
