// Stand-in for the IDE platform's promises: only what this project calls.
package org.jetbrains.concurrency

interface Promise<T>

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(value: T): Promise<T> = object : Promise<T> {}
}
