// Stand-in for the IDE platform's EditorEx: only what this project calls.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldingModel
import java.awt.geom.Point2D

interface EditorEx : Editor {
  val foldingModel: FoldingModel

  /** The top left corner of the character at the offset. */
  fun offsetToPoint2D(offset: Int): Point2D
}
