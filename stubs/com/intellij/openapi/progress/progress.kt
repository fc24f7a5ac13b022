// Stand-in for the IDE platform's progress helpers: only what this project calls. The blocks run
// on the calling thread.
package com.intellij.openapi.progress

import com.intellij.openapi.progress.util.ProgressIndicatorBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(ProgressIndicatorBase())

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }
