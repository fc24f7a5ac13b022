// Stand-in for the IDE platform's TimeoutUtil: only what this project calls.
package com.intellij.util

object TimeoutUtil {
  @JvmStatic
  fun getDurationMillis(startNanoTime: Long): Long = (System.nanoTime() - startNanoTime) / 1_000_000
}
