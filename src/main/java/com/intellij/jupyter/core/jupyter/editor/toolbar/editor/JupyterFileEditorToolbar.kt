/*
 * Builds the header strip shown above a notebook editor: a left and a right action toolbar placed
 * at opposite ends, both targeting the editor's content component. The constructor resolves the
 * left group through the user's toolbar customisation and the right group from the action manager.
 * It then subscribes to the notebook's cell execution events so that both toolbars refresh on each
 * event, for as long as the disposable obtained for the editor lives. Other code can show a
 * balloon on the server chooser button, or fetch the restart-kernel button, by scanning the built
 * toolbar components for an action id.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import com.intellij.ide.ActivityTracker
import com.intellij.ide.ui.customization.CustomActionsSchema
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.CellExecutionListener
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_LEFT_ACTION_GROUP
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_RIGHT_ACTION_GROUP
import com.intellij.jupyter.core.jupyter.editor.toolbar.editor.JupyterEditorToolbarIds.JUPYTER_EDITOR_RIGHT_ADDITIONAL_ACTION_GROUP
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.ui.BalloonStyle
import com.intellij.jupyter.core.jupyter.ui.showBalloon
import com.intellij.notebooks.visualization.JupyterBeforeEditorDisposable
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorHeaderComponent
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.TwoSideComponent

import java.awt.BorderLayout
import java.time.ZonedDateTime

import javax.swing.JComponent

/**
 * Toolbar for Jupyter editor tab.
 */
class JupyterFileEditorToolbar(editor: Editor) : EditorHeaderComponent() {
  /**
   * Both toolbars take their data context from this component, so their actions see the editor
   * rather than the header.
   */
  private val toolbarContextComponent: JComponent
  private val notebookVirtualFile: BackedNotebookVirtualFile

  private val leftToolbar: ActionToolbar
  private val rightToolbar: ActionToolbar

  init {
    toolbarContextComponent = editor.contentComponent
    // Construction fails with IllegalStateException when the editor is not backed by a notebook
    // file.
    notebookVirtualFile = editor.getNotebookFileOrNull() ?: error("No notebook file for editor $editor")

    val actionManager = ActionManager.getInstance()

    val customActionsSchema = CustomActionsSchema.getInstance()
    // getCorrectedAction returns the group as the user customised it, and the cast throws if that
    // id resolves to something that is not an ActionGroup.
    val leftActionGroup = customActionsSchema.getCorrectedAction(JUPYTER_EDITOR_LEFT_ACTION_GROUP) as ActionGroup
    leftToolbar = actionManager.createActionToolbar(JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE, leftActionGroup, true).apply {
      component.isOpaque = false
    }

    // The !! throws NullPointerException if the group is not registered.
    val rightActionGroup = ActionUtil.getActionGroup(JUPYTER_EDITOR_RIGHT_ACTION_GROUP)!!
    rightToolbar = actionManager.createActionToolbar(ActionPlaces.EDITOR_TOOLBAR, rightActionGroup, true).apply {
      component.isOpaque = false
    }

    val rightAdditionalActionsGroup = ActionUtil.getActionGroup(JUPYTER_EDITOR_RIGHT_ADDITIONAL_ACTION_GROUP)!!
    // This group is not added to either toolbar here; it is fetched only to set the flag that
    // hides its dropdown arrow wherever it is shown.
    rightAdditionalActionsGroup.templatePresentation.putClientProperty(ActionUtil.HIDE_DROPDOWN_ICON, true)

    add(TwoSideComponent(leftToolbar.component, rightToolbar.component), BorderLayout.CENTER)

    // Without a target component, the toolbar actions would resolve their data context from the
    // header instead of the editor.
    leftToolbar.setTargetComponent(toolbarContextComponent)
    rightToolbar.setTargetComponent(toolbarContextComponent)

    notebookVirtualFile.notebook.listeners.cellExecutionListeners.addListener(
      object : CellExecutionListener {
        // Each of the four events triggers the same full refresh, and none of them reads the cell
        // pointer or times.
        override fun executionSubmitted(cellPointer: NotebookIntervalPointer) = updateToolbar()
        override fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime) = updateToolbar()
        override fun executionStopped(
          cellPointer: NotebookIntervalPointer,
          jupyterStatus: JupyterExecutionStatus,
          endTime: ZonedDateTime,
        ) = updateToolbar()

        override fun executionOutputCleared(cellPointer: NotebookIntervalPointer) = updateToolbar()
      },
      JupyterBeforeEditorDisposable.get(editor),
    )
  }

  /**
   * updateActionsAsync re-runs the actions' update logic off the calling path. ActivityTracker.inc
   * bumps the IDE's global activity counter, which prompts other action-driven UI to refresh as
   * well.
   */
  fun updateToolbar() {
    leftToolbar.updateActionsAsync()
    rightToolbar.updateActionsAsync()
    ActivityTracker.getInstance().inc()
    logger<JupyterFileEditorToolbar>().debug("JupyterFileEditorToolbar updated")
  }

  fun notifyServerChooserBalloon(@NlsContexts.DialogMessage text: String, balloonStyle: BalloonStyle = BalloonStyle.ERROR) {
    // Only direct children of the right toolbar that are text buttons are checked, and the first
    // one whose action id matches wins.
    val kernelButton = rightToolbar.component.components
      .filterIsInstance<ActionButtonWithText>()
      .firstOrNull { ActionManager.getInstance().getId(it.action) == "JupyterServerChooserAction" }
    // When the button is absent, for example hidden or not yet built, the message is silently not
    // shown.
    if (kernelButton != null) {
      kernelButton.showBalloon(text, balloonStyle)
    }
  }

  /**
   * Returns the first visible button in the left toolbar whose action id matches, or null when it
   * is hidden or missing. Text buttons also match, because they are ActionButton subclasses.
   */
  fun getRestartKernelActionButton(): ActionButton? {
    val actionManager = ActionManager.getInstance()

    for (component in leftToolbar.component.components) {
      if (component !is ActionButton) continue
      if (!component.isVisible) continue
      val action = actionManager.getId(component.action)
      if (action == "JupyterRestartKernelAction") {
        return component
      }
    }

    return null
  }
}
