/*
 * Shared percentage cut-offs for the kernel-memory banner and progress-bar colors.
 */
package com.intellij.jupyter.py.environment.memory

object MemoryThresholds {
  const val PYMPLER_WARNING_BANNER_KERNEL_PERCENT = 30
  const val PROGRESS_BAR_COLOR_WARNING_USAGE_PERCENT = 70
  const val PROGRESS_BAR_COLOR_CRITICAL_USAGE_PERCENT = 90
}
