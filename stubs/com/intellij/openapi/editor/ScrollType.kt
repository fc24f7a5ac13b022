// Stand-in for the IDE platform's ScrollType, ScrollingModel, LogicalPosition and CaretModel: only
// what this project calls. Nothing is drawn: scrolling keeps where it was asked to go; the caret
// is an offset that follows the document's edits.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

enum class ScrollType { CENTER, MAKE_VISIBLE }

data class LogicalPosition(val line: Int, val column: Int)

class ScrollingModel {
  var target: LogicalPosition? = null
    private set

  fun scrollTo(position: LogicalPosition, scrollType: ScrollType) {
    target = position
  }
}

class CaretModel(document: Document) {
  var offset: Int = 0
    private set

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (offset > event.offset) offset = maxOf(event.offset, offset + event.newLength - event.oldLength)
      }
    })
  }

  fun moveToOffset(offset: Int) {
    this.offset = offset
  }
}
