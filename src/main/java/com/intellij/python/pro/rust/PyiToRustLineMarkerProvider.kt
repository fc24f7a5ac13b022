/*
 * Adds gutter markers that lead from Python function and class names to their matching Rust items,
 * as found by Pyo3Matcher. collectNavigationMarkers picks lookups by element kind and anchors
 * every marker on the declaration's name identifier. marker builds one entry per match. Each entry
 * holds a smart pointer to its target, and the click handler resolves that pointer again, checks
 * the file, logs the navigation and only then opens the target.
 */
package com.intellij.python.pro.rust

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider
import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.navigation.GotoRelatedItem
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyFunction
import org.jetbrains.annotations.PropertyKey

class PyiToRustLineMarkerProvider : RelatedItemLineMarkerProvider() {

  override fun collectNavigationMarkers(
    element: PsiElement,
    result: MutableCollection<in RelatedItemLineMarkerInfo<*>>,
  ) {
    when (element) {
      is PyFunction -> {
        // A declaration without a name identifier gets no markers at all, because there is nothing
        // to anchor them on.
        val anchor = element.nameIdentifier ?: return
        for (target in Pyo3Matcher.findRustFunctionsForPython(element)) {
          result.add(marker(anchor, target, "gutter.tooltip.pyi.to.rust.function"))
        }
        // A function can match both Rust functions and Rust fields, so the same anchor can carry
        // several markers, one for each match.
        for (field in Pyo3Matcher.findRustFieldsForPython(element)) {
          result.add(marker(anchor, field, "gutter.tooltip.pyi.to.rust.field"))
        }
      }
      is PyClass -> {
        val anchor = element.nameIdentifier ?: return
        for (target in Pyo3Matcher.findRustClassesForPython(element)) {
          // Class matches come back wrapped, which is why the marker points at target.element.
          result.add(marker(anchor, target.element, "gutter.tooltip.pyi.to.rust.class"))
        }
      }
    }
  }

  private fun marker(
    anchor: PsiElement,
    target: PsiElement,
    @PropertyKey(resourceBundle = "messages.Pyo3RustBundle") tooltipKey: String,
  ): RelatedItemLineMarkerInfo<PsiElement> {
    // The smart pointer survives reparsing, so a click resolves the target again instead of using
    // a stale element, and it stops if the target is gone.
    val pointer = SmartPointerManager.getInstance(target.project).createSmartPsiElementPointer(target)
    // The file name is read once, when the marker is built, so the tooltip does not need the
    // target to still be valid.
    val targetFileName = target.containingFile.name
    return RelatedItemLineMarkerInfo(
      anchor,
      anchor.textRange,
      Pyo3Icons.pyiToRust,
      { Pyo3RustBundle.message(tooltipKey, targetFileName) },
      { _, _ ->
        val restored = pointer.element ?: return@RelatedItemLineMarkerInfo
        // A missing or invalid file ends the click quietly before logging, so only real
        // navigations are counted.
        val vf = PsiUtilCore.getVirtualFile(restored) ?: return@RelatedItemLineMarkerInfo
        if (!vf.isValid) return@RelatedItemLineMarkerInfo
        Pyo3UsageCollector.logNavigationUsed(restored.project, Pyo3UsageCollector.NavigationDirection.PYI_TO_RUST)
        PsiNavigationSupport.getInstance()
          .createNavigatable(restored.project, vf, restored.textOffset)
          .navigate(true)
      },
      GutterIconRenderer.Alignment.RIGHT,
      { listOf(GotoRelatedItem(target)) },
    )
  }
}
