// Stand-in for the notebook platform's cell drag-and-drop events: only what this project calls.
// Each editor has its own topic on the application's bus, on which the host publishes drops.
package com.intellij.notebooks.visualization.ui.cellsDnD

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic
import java.util.EventListener

data class CellDropEvent(val sourceCell: EditorCell, val targetCell: CellDropTarget)

sealed interface CellDropTarget {
  data class TargetCell(val cell: EditorCell) : CellDropTarget

  data object BelowLastCell : CellDropTarget

  data object NoCell : CellDropTarget
}

interface CellDropNotifier : EventListener {
  fun cellDropped(event: CellDropEvent)

  companion object {
    private val TOPIC_KEY = Key.create<Topic<CellDropNotifier>>("CellDropNotifier.topic")

    @Synchronized
    fun getTopicForEditor(editor: Editor): Topic<CellDropNotifier> =
      editor.getUserData(TOPIC_KEY) ?: Topic("cell drop in $editor", CellDropNotifier::class.java).also { editor.putUserData(TOPIC_KEY, it) }
  }
}
