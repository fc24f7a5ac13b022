/*
 * Frontend action that asks the remote show-as-image API to render the selected table as an image.
 * update shows it only when every column type looks numeric and the table type is in
 * SUPPORTED_TABLE_TYPES; actionPerformed resolves project, editor and table, then launches the
 * remote call on the retriever's coroutine scope.
 */
package com.intellij.jupyter.py.showAsImage.frontend

import com.intellij.jupyter.core.jupyter.helper.getEditor
import com.intellij.jupyter.py.showAsImage.common.ShowAsImageRemoteApi
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.project.projectId
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import kotlinx.coroutines.launch

/**
 * Action to open a DS-Table as image.
 */
internal class OpenDSTableAsImage : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Falls back to the last active file editor; only a TextEditor yields an editor, otherwise
    // nothing happens.
    val editor = e.getEditor() ?: e.getData(PlatformDataKeys.LAST_ACTIVE_FILE_EDITOR)?.let { (it as? TextEditor)?.editor } ?: return
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    val tableDataRetriever = table.tableDataRetrieverFromDataSource ?: return
    tableDataRetriever.coroutineScope.launch {
      ShowAsImageRemoteApi.getInstance().showImageFromTable(project.projectId(), editor.editorId(), tableDataRetriever.initialTableExpression)
    }
  }

  override fun update(e: AnActionEvent) {
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    // Null types count as numeric and matching is by substring, so "int64" or "float32" pass while
    // "object" fails.
    val allColumnsAreNumeric = table.tableDataRetrieverFromDataSource?.dataFrameInfo?.columnTypes?.all {
      it == null || it.contains("int") || it.contains("float") || it.contains("bool")
    }
    // A null result, from a missing retriever, frame info or type list, also hides the action.
    if (allColumnsAreNumeric != true) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    // check table type
    val tableType = table.tableDataRetrieverFromDataSource?.dataFrameInfo?.tableType?.name
    e.presentation.isEnabledAndVisible = tableType in SUPPORTED_TABLE_TYPES
  }

}
