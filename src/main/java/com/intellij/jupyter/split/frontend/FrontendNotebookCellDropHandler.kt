package com.intellij.jupyter.split.frontend

import com.intellij.jupyter.core.remote.RemoteNotebookCellDropHandler
import com.intellij.openapi.editor.impl.EditorImpl

/**
 * Forwards a cell drag-and-drop reorder to [FrontendNotebookCellDropService], which performs
 * the move asynchronously through the remote API.
 */
internal class FrontendNotebookCellDropHandler : RemoteNotebookCellDropHandler {
  /**
   * Reports the drop as handled right away, even when the service skips it because another move is
   * still running.
   */
  override fun moveCell(editor: EditorImpl, sourceOrdinal: Int, targetOrdinal: Int): Boolean {
    FrontendNotebookCellDropService.getInstance().moveCell(editor, sourceOrdinal, targetOrdinal)
    return true
  }
}
