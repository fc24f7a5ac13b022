// Stand-in for the IDE platform's future helpers: only what this project calls.
@file:JvmName("FutureAwait")
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await as awaitFuture

/** Suspends until the future completes; cancelling the caller cancels the future. */
suspend fun <T> CompletableFuture<T>.await(): T = awaitFuture()
