// Stand-in for the IDE platform's line markers: only what this project calls. No editor gutter is
// drawn here: the daemon's part (collecting markers, showing tooltips, clicks) is played by whoever
// calls the provider.
package com.intellij.codeInsight.daemon

import com.intellij.navigation.GotoRelatedItem
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import java.awt.event.MouseEvent
import javax.swing.Icon

abstract class RelatedItemLineMarkerProvider {
  abstract fun collectNavigationMarkers(element: PsiElement, result: MutableCollection<in RelatedItemLineMarkerInfo<*>>)
}

class RelatedItemLineMarkerInfo<T : PsiElement>(
  val element: T,
  val range: TextRange,
  val icon: Icon,
  private val tooltipProvider: ((T) -> String)?,
  val navigationHandler: ((MouseEvent?, T) -> Unit)?,
  val iconAlignment: GutterIconRenderer.Alignment,
  private val targetsProvider: () -> Collection<GotoRelatedItem>,
) {
  val lineMarkerTooltip: String? get() = tooltipProvider?.invoke(element)

  fun createGotoRelatedItems(): Collection<GotoRelatedItem> = targetsProvider()
}
