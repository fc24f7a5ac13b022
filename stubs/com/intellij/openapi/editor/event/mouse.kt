// Stand-in for the IDE platform's editor mouse events: only what this project calls. Listeners are
// extensions of com.intellij.editorFactoryMouseMotionListener; the stand-in host draws no editor
// and so sends them no events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent

enum class EditorMouseEventArea { EDITING_AREA, LINE_NUMBERS_AREA, FOLDING_OUTLINE_AREA }

/** A mouse event over the editor, at the offset of the character nearest the mouse. */
class EditorMouseEvent(val editor: Editor, val mouseEvent: MouseEvent, val area: EditorMouseEventArea, val offset: Int)

interface EditorMouseMotionListener {
  fun mouseMoved(e: EditorMouseEvent) {}
}
