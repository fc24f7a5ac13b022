package ai.grazie.rules.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A continuation with no context that drops its result: lets Java call a suspend function that
 * returns without suspending.
 */
object EmptyContinuation : Continuation<Any?> {
  override val context: CoroutineContext = EmptyCoroutineContext

  override fun resumeWith(result: Result<Any?>) {}
}
