// Stand-in for the IDE platform's JBUIScale: only what this project calls. No scaling.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic
  fun scale(i: Int): Int = i

  @JvmStatic
  fun scale(f: Float): Float = f
}
