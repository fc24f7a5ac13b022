// Stand-in for the IDE platform's logger helpers: only what this project calls.
@file:JvmName("LoggerKt")
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

inline fun fileLogger(): Logger = Logger.getInstance(MethodHandlesHolder.callerClassName())

inline fun Logger.debug(e: Exception? = null, lazyMessage: () -> String) {
  if (isDebugEnabled) { val message: String? = lazyMessage(); val t: Throwable? = e; debug(message, t) }
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun <T> Logger.runAndLogException(runnable: () -> T): T? =
  try {
    runnable()
  }
  catch (e: Exception) {
    error(e)
    null
  }

object MethodHandlesHolder {
  fun callerClassName(): String = StackWalker.getInstance().walk { frames -> frames.skip(1).findFirst().map { it.className }.orElse("file") }
}

/** The result's value, or null after handing its failure to the handler; cancellation is thrown on. */
inline fun <T> Result<T>.getOrHandleException(handler: (Throwable) -> Unit): T? {
  val failure = exceptionOrNull() ?: return getOrNull()
  if (failure is kotlinx.coroutines.CancellationException) throw failure
  handler(failure)
  return null
}
