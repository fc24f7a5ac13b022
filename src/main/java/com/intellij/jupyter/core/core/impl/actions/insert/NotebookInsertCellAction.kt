package com.intellij.jupyter.core.core.impl.actions.insert

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesEditorUtils
import com.intellij.jupyter.core.core.impl.actions.RequiresCellViewUpdate
import com.intellij.jupyter.core.core.impl.actions.getJupyterActionUpdater
import com.intellij.jupyter.core.fus.LoggableNotebookAction
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.context.NotebookDataContext.getNotebookEditor
import com.intellij.notebooks.visualization.context.NotebookDataContext.getSelectedCellInterval
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.IdeFocusManager
import kotlinx.coroutines.CoroutineScope

/**
 * Inserts a new cell into the notebook and then performs the [onCellInserted] callback on it.
 * Depending on [forceInsertDirection] value, the cell is inserted below (if the value is [ActionDestination.DOWN])
 * or above (if the value is [ActionDestination.UP]) the "current cell".
 *
 * The "current cell" is the selected cell interval from the data context; if there is none,
 * the position after the last cell of the notebook is used.
 *
 * **This action executes even if the editor selection is not empty.**
 *
 * This action also triggers the `jupyter.add.cell` feature usage.
 *
 * @see [setMode]
 */
open class NotebookInsertCellAction(
  protected open val cellType: CellType = CellType.CODE,
  protected open val customHeader: String? = null
) : DumbAwareAction(), JupyterEditorAction, RequiresCellViewUpdate, ActionRemoteBehaviorSpecification.Frontend, LoggableNotebookAction {
  private val actionUpdater: JupyterActonUpdater = createActionUpdater()

  override fun getActionUpdateThread(): ActionUpdateThread {
    // update runs off the EDT, so the updater and data lookups must not need the UI thread.
    return ActionUpdateThread.BGT
  }

  /**
   * Final: subclasses change enablement through createActionUpdater, not by overriding update.
   */
  final override fun update(event: AnActionEvent) {
    actionUpdater.update(this, event)
    val showTextBoolean = event.getData(NotebookDataContext.SHOW_TEXT)
    // The toolbar text property is only set when the context supplies a value; otherwise the
    // presentation is left as it is.
    if (showTextBoolean != null) {
      event.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, showTextBoolean)
    }
  }

  /**
   * Determines the direction at which the cell will be inserted.
   * If this value is null,
   * [NotebookDataContext.NOTEBOOK_CELL_INSERT_ABOVE] is checked to determine the direction.
   */
  protected open val forceInsertDirection: ActionDestination? = null

  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.dataContext.getNotebookEditor() ?: return
    val inlayManager = NotebookCellInlayManager.get(editor) ?: return

    val helper = NotebookCellLinesEditHelper.getOrNull(editor) ?: return
    // Same helper call that update uses for enablement, so a null here means the action was
    // already shown disabled.
    val cellText = helper.makeCell("", cellType, customHeader) ?: return
    // With no selected cell, the cell count is used as the current ordinal.
    val currentCellOrdinal = event.dataContext.getSelectedCellInterval()?.ordinal ?: inlayManager.cells.size

    // Only an explicit true means above; a missing or false value means below.
    val actionDestination = if (event.dataContext.getData(NotebookDataContext.NOTEBOOK_CELL_INSERT_ABOVE) == true) ActionDestination.UP
    else ActionDestination.DOWN
    val insertDirection = forceInsertDirection ?: actionDestination
    // Example: current ordinal 3 gives 3 for UP (the new cell takes its place) and 4 for DOWN. With
    // no selected cell both give the cell count: the new cell goes after the last one.
    val resultCellOrdinal = (if (insertDirection == ActionDestination.UP) currentCellOrdinal else currentCellOrdinal + 1)
      .coerceAtMost(inlayManager.cells.size)

    addNewCell(
      contents = cellText,
      targetCellOrdinal = resultCellOrdinal,
      event = event,
      onCellInserted = { insertedCell ->
        onCellInserted(event.coroutineScope, editor, insertedCell)

        inlayManager.getCell(insertedCell.ordinal).setMarkdownRendered(false)

        editor.getCellSelectionModel()?.selectSingleCell(insertedCell)
        if (shouldChangeToEditMode) {
          // Subclasses can set shouldChangeToEditMode to false to keep the current mode after
          // insertion.
          editor.setMode(NotebookEditorMode.EDIT)
        }
        NotebookCellLinesEditorUtils.scrollTo(editor, insertedCell.lines.first, ScrollType.MAKE_VISIBLE)
        val project = editor.project
        if (project != null) {
          // Focus is only requested when the editor belongs to a project.
          IdeFocusManager.getInstance(project).requestFocusInProject(editor.contentComponent, project)
        }
      }
    )
    // Refreshes the cell before the insertion point and the cell at it, so both neighbours of the
    // new cell are redrawn.
    updateAffectedCells(editor, listOf(resultCellOrdinal - 1, resultCellOrdinal))

    // Counted for every insertion that reaches this point, whatever the cell type or direction.
    FeatureUsageTracker.getInstance().triggerFeatureUsed("jupyter.add.cell")
  }

  /**
   * If true, the "edit mode" will be set as the current [NotebookEditorMode] after the event.
   */
  protected open val shouldChangeToEditMode: Boolean = true

  /**
   * Additional handler that can be used to customize cell insertion logic.
   *
   * @param interval The cell that has been inserted.
   */
  protected open fun onCellInserted(scope: CoroutineScope, editor: EditorImpl, interval: NotebookCellLines.Interval) {}

  open fun createActionUpdater(): JupyterActonUpdater {
    // Values are captured once, when the updater is created
    val cellType = cellType
    val customHeader = customHeader
    // Enabled only when the editor supports cell selection and the helper can build a cell of the
    // captured type and header. This mirrors the early returns in actionPerformed.
    return getJupyterActionUpdater().derive withBuilder@ {
      addEnabledAndVisibleProvider { _, e ->
        val editor = e.dataContext.getNotebookEditor()
        editor != null && editor.hasCellSelectionModelSupport &&
        NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell("", cellType, customHeader) != null
      }
    }
  }
}
