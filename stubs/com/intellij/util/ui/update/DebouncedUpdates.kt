// Stand-in for the IDE platform's debounced update queues: only what this project calls. A queued
// element runs after the timeout unless a newer one comes first.
package com.intellij.util.ui.update

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface UpdateQueue<T> {
  fun queue(element: T)
}

object DebouncedUpdates {
  fun <T> forScope(scope: CoroutineScope, name: String, timeout: Duration): Builder<T> = Builder(scope, timeout, EmptyCoroutineContext)

  class Builder<T>(private val scope: CoroutineScope, private val timeout: Duration, private val context: CoroutineContext) {
    fun withContext(context: CoroutineContext): Builder<T> = Builder(scope, timeout, context)

    fun runLatest(action: suspend (T) -> Unit): UpdateQueue<T> = object : UpdateQueue<T> {
      private var job: Job? = null

      @Synchronized
      override fun queue(element: T) {
        job?.cancel()
        job = scope.launch {
          delay(timeout)
          withContext(context) { action(element) }
        }
      }
    }
  }
}
