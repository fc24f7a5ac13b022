package com.intellij.cwm.plugin.common.carets

import java.awt.geom.Rectangle2D

object RemoteCaretRenderingUtil {
  /** Logical size of the square pin drawn above a remote caret. */
  private const val PIN_SIZE = 6.0

  fun calculatePinRectangle(caret: RemoteCaret, scale: Double): Rectangle2D {
    val top = caret.editor.offsetToPoint2D(caret.offset)
    val size = PIN_SIZE * scale
    return Rectangle2D.Double(top.x, top.y - size, size, size)
  }
}
