// Stand-in for the IDE platform's promises: only what this project calls.
package org.jetbrains.concurrency

interface Promise<T>

/** A promise that is settled later, once. */
class AsyncPromise<T> : Promise<T> {
  private val result = java.util.concurrent.CompletableFuture<T>()

  fun setResult(value: T?) {
    @Suppress("UNCHECKED_CAST")
    result.complete(value as T)
  }

  fun setError(error: Throwable) {
    result.completeExceptionally(error)
  }
}

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {}
}
