package com.intellij.jupyter.py.showAsImage.common

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor

/**
 * The backend's side of "show as image": the frontend hands it the expression of a table that a
 * notebook editor shows.
 */
@Rpc
interface ShowAsImageRemoteApi : RemoteApi<Unit> {
  suspend fun showImageFromTable(projectId: ProjectId, editorId: EditorId, tableExpression: String)

  companion object {
    suspend fun getInstance(): ShowAsImageRemoteApi = RemoteApiProviderService.resolve(remoteApiDescriptor<ShowAsImageRemoteApi>())
  }
}
