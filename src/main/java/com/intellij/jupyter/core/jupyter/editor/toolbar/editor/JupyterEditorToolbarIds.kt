/*
 * Gathers the string ids of the notebook editor toolbar's action groups and actions, along with
 * some cell actions, so that callers refer to them by constant. The annotation lets IDE tooling
 * check each string as an action id.
 */
package com.intellij.jupyter.core.jupyter.editor.toolbar.editor

import org.intellij.lang.annotations.Language

object JupyterEditorToolbarIds {
  /**
   * Used as the place string when the left toolbar is created, not as a group lookup.
   */
  @Language("devkit-action-id")
  const val JUPYTER_EDITOR_LEFT_TOOLBAR_PLACE: String = "JupyterEditorLeftToolbarCustomizeActionsGroup"

  @Language("devkit-action-id")
  const val JUPYTER_EDITOR_LEFT_ACTION_GROUP: String = "JupyterEditorLeftToolbarCustomizeActionsGroup"

  /**
   * The toolbar fetches this group with getActionGroup and asserts that it is non-null, so the id
   * must be registered.
   */
  @Language("devkit-action-id")
  const val JUPYTER_EDITOR_RIGHT_ACTION_GROUP: String = "JupyterEditorRightToolbarActions"

  @Language("devkit-action-id")
  const val JUPYTER_EDITOR_RIGHT_ADDITIONAL_ACTION_GROUP: String = "JupyterEditorRightToolbarAdditionalActions"

  @Language("devkit-action-id")
  const val CELL_TYPE_SELECTOR_ACTION_GROUP: String = "JupyterCellTypeComboBox"

  @Language("devkit-action-id")
  const val DEBUG_CELL_ACTION: String = "JupyterDebugAction"

  @Language("devkit-action-id")
  const val DELETE_CELL_ACTION: String = "NotebookDeleteCellAction"

  @Language("devkit-action-id")
  const val SELECT_CELL_ABOVE_ACTION: String = "NotebookSelectCellAboveAction"

  @Language("devkit-action-id")
  const val SELECT_CELL_BELOW_ACTION: String = "NotebookSelectCellBelowAction"

  @Language("devkit-action-id")
  const val CREATE_GIST_ACTION: String = "JupyterNotebookGithubCreateGistAction"
}
