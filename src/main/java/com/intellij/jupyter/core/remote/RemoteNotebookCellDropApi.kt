/*
 * Declares an RPC call that moves a notebook cell from one ordinal to another in an editor.
 */
package com.intellij.jupyter.core.remote

import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteNotebookCellDropApi : RemoteApi<Unit> {
  suspend fun moveCell(editorId: EditorId, sourceOrdinal: Int, targetOrdinal: Int): Int
}
