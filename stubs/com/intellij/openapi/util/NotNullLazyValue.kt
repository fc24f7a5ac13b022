// Stand-in for the IDE platform's NotNullLazyValue: only what this project calls. Computed on first
// use.
package com.intellij.openapi.util

class NotNullLazyValue<T : Any> private constructor(initializer: () -> T) {
  private val lazyValue = kotlin.lazy(initializer)

  fun getValue(): T = lazyValue.value

  companion object {
    @JvmStatic
    fun <T : Any> lazy(initializer: () -> T): NotNullLazyValue<T> = NotNullLazyValue(initializer)
  }
}
