/*
 * Shows a tooltip for a remote user's caret when the mouse hovers near it in an editor. A
 * mouse-motion listener checks the hover, finds the remote caret at that offset and passes it to
 * this app-level service. The service only queues a request. The queue debounces requests over 100
 * ms and runs the latest one on the UI dispatcher. That run places the tooltip under the caret's
 * pin and hands it to the tooltip controller.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.codeInsight.hint.TooltipController
import com.intellij.codeInsight.hint.TooltipGroup
import com.intellij.openapi.application.UI
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseEventArea
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.ui.HintHint
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import java.awt.Point
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Service(Service.Level.APP)
internal class RemoteCaretTooltipManager(coroutineScope: CoroutineScope) {

  companion object {
    fun getInstance(): RemoteCaretTooltipManager = service()

    /**
     * Hover-triggered tooltips pass this value to the renderer, while direct calls to
     * showUserTooltip default to 0.
     */
    const val REMOTE_CARET_TOOLTIP_TIMEOUT = 2000
  }

  private sealed interface TooltipEvent {
    data class ShowTooltip(
      val editor: Editor,
      val caret: RemoteCaret,
      val timeout: Int,
    ) : TooltipEvent
  }

  /**
   * The queue lives in the service's coroutine scope, and runLatest handles only the most recent
   * event, so a burst of mouse moves shows one tooltip for the last hovered caret.
   */
  private val tooltipQueue: UpdateQueue<TooltipEvent> = DebouncedUpdates
    .forScope<TooltipEvent>(
      coroutineScope,
      "RemoteCaretTooltipProvider",
      timeout = 100.milliseconds,
    )
    .withContext(Dispatchers.UI)
    .runLatest { event ->
      when (event) {
        is TooltipEvent.ShowTooltip -> doShowUserTooltip(event.editor, event.caret, event.timeout)
      }
    }

  /**
   * Every tooltip shown here is put in this group so the controller handles them together.
   */
  private val REMOTE_CARET_GROUP: TooltipGroup = TooltipGroup("Remote carets tooltips", 10)

  /**
   * This call only enqueues, and the tooltip appears after the debounce delay.
   */
  fun showUserTooltip(editor: Editor, caret: RemoteCaret, timeout: Int = 0) {
    tooltipQueue.queue(TooltipEvent.ShowTooltip(editor, caret, timeout))
  }

  private fun doShowUserTooltip(editor: Editor, caret: RemoteCaret, timeout: Int = 0) {
    // The caret may have become invalid while the request waited in the queue, so it is checked
    // again here.
    if (!caret.isValid) return

    // This is the scale factor for one unit, for example 2.0 at 200% zoom, so the pin rectangle
    // comes out in scaled pixels.
    val scale: Double = JBUIScale.scale(1f).toDouble()

    val pinRectangle = RemoteCaretRenderingUtil.calculatePinRectangle(caret, scale)

    // The anchor is the pin's left edge and bottom, truncated, so the tooltip sits just below the
    // pin: x 40.7 and maxY 18.2 give Point(40, 18).
    val x = pinRectangle.x.toInt()
    val y = pinRectangle.maxY.toInt()
    val editorPoint = Point(x, y)

    val hintHint = HintHint(editor, editorPoint)
    val tooltipRenderer = RemoteCaretTooltipRenderer(caret, timeout)
    TooltipController.getInstance().showTooltip(
      editor,
      hintHint.targetPoint.point,
      tooltipRenderer,
      false,
      REMOTE_CARET_GROUP,
      hintHint
    )
  }

  internal class MyMouseEventListener : EditorMouseMotionListener {
    override fun mouseMoved(e: EditorMouseEvent) {
      val editor: EditorEx = e.editor as? EditorEx ?: return
      val project = editor.project ?: return
      val offset = getTargetOffset(e)
      // A result of -1 means the hover failed one of the checks below.
      if (offset == -1) return

      val caret = RemoteCaretHighlighterService.getInstance(project).findRemoteCaret(offset, editor) ?: return

      getInstance().showUserTooltip(editor, caret, REMOTE_CARET_TOOLTIP_TIMEOUT)
    }

    // Offset under an unmodified mouse in the editing area, close to the text and off fold placeholders; -1 otherwise
    private fun getTargetOffset(event: EditorMouseEvent): Int {
      val editor = event.editor
      val point = event.mouseEvent.point
      if (editor is EditorEx
          && editor.project != null
          && event.area == EditorMouseEventArea.EDITING_AREA
          && event.mouseEvent.modifiers == 0
          && editor.offsetToPoint2D(event.offset).distance(point) < JBUIScale.scale(30)
          && editor.foldingModel.getFoldingPlaceholderAt(point) == null
      ) {
        return event.offset
      }
      return -1
    }
  }
}
