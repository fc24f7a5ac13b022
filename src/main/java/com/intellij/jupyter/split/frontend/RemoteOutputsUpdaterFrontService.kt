package com.intellij.jupyter.split.frontend

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/**
 * Applies the backend's output updates on the frontend; updates made for a document version older
 * than the editor's minimum are skipped.
 */
@Service
internal class RemoteOutputsUpdaterFrontService {
  fun skipUpdatesBefore(editor: Editor, documentVersion: Int) = editor.putUserData(MIN_DOCUMENT_VERSION_KEY, documentVersion)

  companion object {
    private val MIN_DOCUMENT_VERSION_KEY = Key.create<Int>("jupyter.outputs.min.document.version")

    fun getInstance(): RemoteOutputsUpdaterFrontService = service()
  }
}
