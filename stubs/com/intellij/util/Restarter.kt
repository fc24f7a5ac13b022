// Stand-in for the IDE platform's Restarter: only what this project calls. Keeps the arguments a
// restart would pass again.
package com.intellij.util

object Restarter {
  @Volatile
  private var mainArgs: List<String> = emptyList()

  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    mainArgs = args
  }

  @JvmStatic
  fun getMainAppArgs(): List<String> = mainArgs
}
