// Stand-in for the IDE platform's progress helpers: only what this project calls. The blocks run
// on the calling thread.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

interface ProgressIndicator

suspend fun <T> coroutineToIndicator(action: (ProgressIndicator) -> T): T = action(object : ProgressIndicator {})

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }
