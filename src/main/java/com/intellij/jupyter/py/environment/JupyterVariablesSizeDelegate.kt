/*
 * Adds an optional memory-size column beside a Jupyter variables debugger tree. The delegate
 * builds one column panel on first use: a header with a refresh button, a label and a sort arrow,
 * plus a sizes panel that draws from a cached list of (row, size) pairs. refreshVariablesSizes
 * gathers the names of the variables in the tree's rows, asks JupyterMemoryUsageManager on a
 * background dispatcher to update their sizes, then schedules a repaint. updateCachedSizes
 * rebuilds the row cache from the manager's stored sizes, and tree expansion or model changes
 * schedule repaints through the supplied callback.
 */
package com.intellij.jupyter.py.environment

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.py.environment.memory.JupyterMemoryUsageManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.TreeModelAdapter
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueGroupNodeImpl
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyXValueGroup
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.TreeNode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JupyterVariablesSizeDelegate(
  private val tree: XDebuggerTree,
  private val project: Project,
  private val notebookFile: BackedNotebookVirtualFile,
  private val onRefreshSizes: () -> Unit,
  private val scheduleRepaint: () -> Unit,
  private val invokeAndWaitUpdateView: () -> Unit,
) {
  /**
   * Reports false until the column exists; reading this never creates it.
   */
  val isVisible: Boolean
    get() = sizeColumn?.isVisible ?: false

  val sortedBySizeDescending: Boolean
    get() = sizeColumn?.sortedBySizeDescending ?: false

  /**
   * Reading headerPanel or component creates the column, which also registers its tree listeners.
   */
  val headerPanel: JPanel
    get() = getOrCreateSizeColumn().headerPanel

  val component: JComponent
    get() = getOrCreateSizeColumn()

  private var sizeColumn: JupyterVariablesSizeColumn? = null
  /**
   * The column is built at most once per delegate, so its listeners are added to the tree only
   * once.
   */
  private fun getOrCreateSizeColumn(): JupyterVariablesSizeColumn {
    return sizeColumn ?: JupyterVariablesSizeColumn().also { sizeColumn = it }
  }

  /**
   * Showing the column asks for fresh sizes. Hiding it returns the sort to ascending, which calls
   * invokeAndWaitUpdateView only if the order was descending.
   */
  fun setVisible(visible: Boolean) {
    val column = getOrCreateSizeColumn()
    column.isVisible = visible
    if (visible) {
      onRefreshSizes()
    } else {
      column.resetSorting()
    }
  }

  fun updateCachedSizes() {
    sizeColumn?.updateCachedSizes()
  }

  /**
   * Only rows the tree currently shows are counted, so children of collapsed nodes are not
   * measured. For example, a fullName of "a\nfoo" yields "foo", and a name without a line break is
   * kept whole.
   */
  suspend fun refreshVariablesSizes() {
    val names = mutableListOf<String>()
    for (i in 0 until tree.rowCount) {
      val node = tree.getPathForRow(i).lastPathComponent as? XValueNodeImpl ?: continue
      if (isInsideSpecialVariablesGroup(node)) continue
      // The variable name is the part of the full name after the first line break
      (node.valueContainer as? PyDebugValue)?.fullName?.substringAfter('\n')?.let { names.add(it) }
    }
    // The manager update runs on Dispatchers.Default. The repaint is scheduled after control
    // returns to the caller's context.
    withContext(Dispatchers.Default) {
      JupyterMemoryUsageManager.getInstance(project).updateVariablesSizes(notebookFile, names)
    }
    scheduleRepaint()
  }

  /**
   * Walks parents up to the root and returns true if any ancestor group is a PyXValueGroup of
   * SPECIAL type. Both the refresh and the cache rebuild use this test, so those rows get no size.
   */
  private fun isInsideSpecialVariablesGroup(node: XValueNodeImpl): Boolean {
    var current: TreeNode? = node
    while (current != null) {
      if (current is XValueGroupNodeImpl) {
        val groupContainer = current.valueContainer
        if (groupContainer is PyXValueGroup && groupContainer.groupType == ProcessDebugger.GROUP_TYPE.SPECIAL) {
          return true
        }
      }
      current = current.parent
    }
    return false
  }

  private inner class JupyterVariablesSizeColumn : JPanel(BorderLayout()) {
    var sortedBySizeDescending = false
      private set

    /**
     * Starts as ArrowUp to match sortedBySizeDescending being false.
     */
    private val sortArrow: JLabel = JLabel().apply {
      icon = AllIcons.General.ArrowUp
      isVisible = true
    }

    /**
     * Must be initialised after sortArrow, because createHeaderPanel adds sortArrow to the header.
     * Reversing the order would add an uninitialised label.
     */
    val headerPanel = createHeaderPanel()

    private var cachedRowsWithSizes: List<Pair<Int, Long>> = emptyList()
    /**
     * The sizes panel gets a lambda rather than the list itself, so it always reads the latest
     * cache assigned by updateCachedSizes.
     */
    private val sizesPanel: JupyterVariablesSizePanel = JupyterVariablesSizePanel(tree, { cachedRowsWithSizes })

    init {
      isOpaque = false
      // Stays hidden until setVisible(true) is called.
      isVisible = false
      add(headerPanel, BorderLayout.NORTH)
      add(sizesPanel, BorderLayout.CENTER)
      tree.addTreeExpansionListener(object : TreeExpansionListener {
        override fun treeExpanded(event: TreeExpansionEvent) {
          scheduleRepaint()
        }

        override fun treeCollapsed(event: TreeExpansionEvent) {
          scheduleRepaint()
        }
      })
      // Any tree model event triggers a repaint.
      tree.model.addTreeModelListener(TreeModelAdapter.create { _, _ ->
        scheduleRepaint()
      })
    }

    fun resetSorting() {
      if (sortedBySizeDescending) {
        sortedBySizeDescending = false
        updateSortArrow()
        invokeAndWaitUpdateView()
      }
    }

    /**
     * Each click on the label or the arrow flips the order: ascending becomes descending, and
     * descending becomes ascending.
     */
    fun toggleSorting() {
      sortedBySizeDescending = !sortedBySizeDescending
      updateSortArrow()
      invokeAndWaitUpdateView()
    }

    private fun createHeaderPanel(): JPanel {
      val refreshAction = DumbAwareAction.create(AllIcons.Actions.Refresh) {
        onRefreshSizes()
      }
      val refreshButton = ActionButton(refreshAction, refreshAction.templatePresentation.clone(), "JupyterVariablesSizeColumn", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE)

      val sizeLabel = JLabel(JupyterBundle.message("jupyter.variables.memory.size.header"))

      val sortClickListener = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          toggleSorting()
        }
      }
      sizeLabel.addMouseListener(sortClickListener)
      sortArrow.addMouseListener(sortClickListener)

      // The 2-pixel gap is scaled with JBUI for HiDPI screens.
      return JPanel(HorizontalLayout(JBUI.scale(2))).apply {
        isOpaque = false
        border = JBUI.Borders.empty(HEADER_PADDING_VERTICAL, HEADER_PADDING_HORIZONTAL)
        add(refreshButton)
        add(sizeLabel)
        add(sortArrow)
      }
    }

    fun updateSortArrow() {
      sortArrow.icon = if (sortedBySizeDescending) AllIcons.General.ArrowDown else AllIcons.General.ArrowUp
      headerPanel.repaint()
    }

    /**
     * Returns null when the node's value is not a PyDebugValue, has no fullName, or the manager
     * has no size for that name.
     */
    private fun getVariableSize(node: XValueNodeImpl, manager: JupyterMemoryUsageManager): Long? {
      val variableName = (node.valueContainer as? PyDebugValue)?.fullName?.substringAfter('\n')
      return variableName?.let { manager.getVariableSize(it) }
    }

    /**
     * Row indices follow the tree's current expansion, so the cache is only accurate until rows
     * change and it is rebuilt. For example, if rows 0 to 3 are shown and only rows 0 and 3 have
     * known sizes, the cache is [(0, s0), (3, s3)].
     */
    fun updateCachedSizes() {
      val manager = JupyterMemoryUsageManager.getInstance(project)
      cachedRowsWithSizes = buildList {
        for (i in 0 until tree.rowCount) {
          val path = tree.getPathForRow(i) ?: continue
          val node = path.lastPathComponent as? XValueNodeImpl ?: continue
          if (isInsideSpecialVariablesGroup(node)) continue
          getVariableSize(node, manager)?.let { size -> add(i to size) }
        }
      }
    }
  }

  companion object {
    private const val HEADER_PADDING_VERTICAL = 4
    private const val HEADER_PADDING_HORIZONTAL = 10
    const val SIZE_COLUMN_WIDTH = 100
  }
}
