// Stand-in for the IDE platform's coroutine dispatchers: only what this project calls. The EDT is
// Swing's event thread.
@file:JvmName("CoroutinesKt")
package com.intellij.openapi.application

import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !SwingUtilities.isEventDispatchThread()

  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)

  override fun toString(): String = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = EdtDispatcher

@Suppress("UnusedReceiverParameter")
val Dispatchers.UI: CoroutineContext
  get() = EdtDispatcher
