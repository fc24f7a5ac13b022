/*
 * Declares an RPC interface for editing a notebook cell's tags and metadata, with each cell
 * located by editor id and cell ordinal.
 */
package com.intellij.jupyter.core.remote

import com.intellij.jupyter.core.jupyter.nbformat.metadata.JupyterTag
import com.intellij.openapi.editor.impl.EditorId

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

@Rpc
interface RemoteMetadataUpdaterApi : RemoteApi<Unit> {
  suspend fun addTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag)
  suspend fun removeTag(editorId: EditorId, cellOrdinal: Int, tag: JupyterTag)
  /**
   * The value arrives as a JSON string, not as a parsed object.
   */
  suspend fun setMetadata(editorId: EditorId, cellOrdinal: Int, key: String, jsonStringValue: String)
  suspend fun removeMetadata(editorId: EditorId, cellOrdinal: Int, key: String)

}
