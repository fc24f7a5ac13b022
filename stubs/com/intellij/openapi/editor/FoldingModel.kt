// Stand-in for the IDE platform's folding model: only what this project calls.
package com.intellij.openapi.editor

import java.awt.Point

interface FoldRegion

fun interface FoldingModel {
  fun getFoldingPlaceholderAt(p: Point): FoldRegion?
}
