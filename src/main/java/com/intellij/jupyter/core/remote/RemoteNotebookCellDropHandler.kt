/*
 * Declares an extension point whose handlers move a notebook cell between ordinals on an editor
 * instance and return a Boolean.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

interface RemoteNotebookCellDropHandler {
  fun moveCell(editor: EditorImpl, sourceOrdinal: Int, targetOrdinal: Int): Boolean

  companion object {
    /**
     * Implementations register under this id.
     */
    val EP_NAME: ExtensionPointName<RemoteNotebookCellDropHandler> = ExtensionPointName.create("com.intellij.jupyter.core.remote.remoteNotebookCellDropHandler")
  }
}
