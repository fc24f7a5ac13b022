/*
 * Maps a used-memory percentage to one of three theme color pairs: a main color and a kernel
 * color.
 */
package com.intellij.jupyter.py.environment.memory

import com.intellij.util.ui.JBUI
import java.awt.Color

data class MemoryColorScheme(val mainColor: Color, val kernelColor: Color) {
  companion object {
    val NORMAL = MemoryColorScheme(JBUI.CurrentTheme.SearchOption.BUTTON_SELECTED_PRESSED_BACKGROUND,
                                   JBUI.CurrentTheme.Link.Foreground.ENABLED)
    private val WARNING = MemoryColorScheme(JBUI.CurrentTheme.ProgressBar.WARNING_END, JBUI.CurrentTheme.ProgressBar.WARNING)
    private val CRITICAL = MemoryColorScheme(JBUI.CurrentTheme.ProgressBar.FAILED_END, JBUI.CurrentTheme.ProgressBar.FAILED)

    /**
     * The critical check runs first, so 95 gives CRITICAL rather than WARNING. A value of 70 gives
     * WARNING, and 69 gives NORMAL.
     */
    fun decideColorScheme(usedMemoryPercent: Int): MemoryColorScheme {
      return when {
        usedMemoryPercent >= MemoryThresholds.PROGRESS_BAR_COLOR_CRITICAL_USAGE_PERCENT -> CRITICAL
        usedMemoryPercent >= MemoryThresholds.PROGRESS_BAR_COLOR_WARNING_USAGE_PERCENT -> WARNING
        else -> NORMAL
      }
    }
  }
}
