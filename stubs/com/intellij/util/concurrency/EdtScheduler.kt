// Stand-in for the IDE platform's EdtScheduler: only what this project calls. Runs a task on the
// EDT after a delay, unless the returned job is cancelled first.
package com.intellij.util.concurrency

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EdtScheduler {
  fun schedule(delayMillis: Int, task: () -> Unit): Job = CoroutineScope(Dispatchers.EDT).launch {
    delay(delayMillis.toLong())
    task()
  }

  companion object {
    private val instance = EdtScheduler()

    @JvmStatic
    fun getInstance(): EdtScheduler = instance
  }
}
