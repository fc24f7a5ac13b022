/*
 * Turns raw used, total and kernel byte counts into one FormattedMemory value. That value holds
 * clamped percentages, whole-megabyte figures, readable byte strings and a color scheme. format
 * clamps the inputs first and derives the percents and megabyte counts from them. It then picks
 * colors from the used percent.
 */
package com.intellij.jupyter.py.environment.memory

import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

object MemoryFormatter {

  data class FormattedMemory(
    val usedMemoryPercent: Int,
    val kernelPercent: Int,
    val usedMemoryInBytesString: String,
    val totalMemoryInBytesString: String,
    val totalMemoryInMb: Int,
    val usedMemoryInMb: Int,
    val kernelMemoryInMb: Int,
    val colorScheme: MemoryColorScheme
  )

  fun format(usedBytes: Long, totalBytes: Long, kernelBytes: Long): FormattedMemory {
    /**
     * Total is floored at 1, so the percent division never divides by zero.
     */
    val totalMemoryValue = totalBytes.coerceAtLeast(1L)
    val usedMemoryValue = usedBytes.coerceAtLeast(0L)
    val kernelMemoryValue = kernelBytes.coerceAtLeast(0L)

    val usedMemoryPercent = calculatePercent(usedMemoryValue, totalMemoryValue)
    val kernelPercent = calculatePercent(kernelMemoryValue, totalMemoryValue)

    val totalMemoryInMb = toMb(totalMemoryValue).coerceAtLeast(1)
    val usedMemoryInMb = toMb(usedMemoryValue).coerceIn(0, totalMemoryInMb)
    /**
     * Megabyte values are nested: used never exceeds total, and kernel never exceeds used. For
     * example, 600 MB of kernel memory with 500 MB used reports 500.
     */
    val kernelMemoryInMb = toMb(kernelMemoryValue).coerceIn(0, usedMemoryInMb)

    return FormattedMemory(
      usedMemoryPercent, kernelPercent,
      formatBytes(usedMemoryValue), formatBytes(totalMemoryValue),
      totalMemoryInMb, usedMemoryInMb, kernelMemoryInMb,
      MemoryColorScheme.decideColorScheme(usedMemoryPercent)
    )
  }

  fun formatBytes(bytes: Long): String {
    if (bytes < 0) return ""
    if (bytes == 0L) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // Picks the power of 1024 for the unit. For 1,536 bytes the log ratio is about 1.06, giving
    // group 1 and the output 1.5 KB.
    val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(bytes / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
  }

  private fun calculatePercent(part: Long, total: Long): Int {
    // Done in Double so part times 100 cannot overflow Long. The result is truncated, so 999 of
    // 1000 gives 99.
    return ((part * 100.0) / total).toInt().coerceIn(0, 100)
  }

  private fun toMb(bytes: Long): Int {
    return (bytes / (1024 * 1024)).toInt()
  }
}
