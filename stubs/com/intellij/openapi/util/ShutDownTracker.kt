// Stand-in for the IDE platform's ShutDownTracker: only what this project calls. Tasks run when the
// JVM exits.
package com.intellij.openapi.util

class ShutDownTracker private constructor() {
  fun registerShutdownTask(task: Runnable) = Runtime.getRuntime().addShutdownHook(Thread(task))

  companion object {
    private val instance = ShutDownTracker()

    @JvmStatic
    fun getInstance(): ShutDownTracker = instance
  }
}
