// Stand-in for the IDE platform's ActivityTracker: only what this project calls. Counts the
// requests to update the actions on screen.
package com.intellij.ide

import java.util.concurrent.atomic.AtomicInteger

class ActivityTracker {
  private val counter = AtomicInteger()

  val count: Int get() = counter.get()

  fun inc() {
    counter.incrementAndGet()
  }

  companion object {
    private val instance = ActivityTracker()

    @JvmStatic
    fun getInstance(): ActivityTracker = instance
  }
}
