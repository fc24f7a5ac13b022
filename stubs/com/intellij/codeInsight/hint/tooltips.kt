// Stand-in for the IDE platform's editor tooltips: only what this project calls. Nothing is drawn:
// showing a tooltip prints its text.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.ui.HintHint
import java.awt.Point

interface TooltipRenderer

open class LineTooltipRenderer(val text: String?, width: Int, equalityObject: Any?) : TooltipRenderer

class TooltipGroup(name: String, priority: Int)

class TooltipController {
  fun showTooltip(editor: Editor, p: Point, renderer: TooltipRenderer, alignToRight: Boolean, group: TooltipGroup, hintInfo: HintHint) =
    println("[tooltip] ${(renderer as? LineTooltipRenderer)?.text ?: renderer} at ${p.x},${p.y}")

  companion object {
    private val instance = TooltipController()

    @JvmStatic
    fun getInstance(): TooltipController = instance
  }
}
