// Stand-in for the IDE platform's ReadAction: only what this project calls. Reads run at once.
package com.intellij.openapi.application

object ReadAction {
  class NonBlockingReadAction<T>(private val action: () -> T) {
    fun executeSynchronously(): T = action()
  }

  @JvmStatic
  fun <T, E : Throwable> compute(action: com.intellij.openapi.util.ThrowableComputable<T, E>): T = action.compute()

  @JvmStatic
  fun <T> nonBlocking(action: () -> T): NonBlockingReadAction<T> = NonBlockingReadAction(action)
}
