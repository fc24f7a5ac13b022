// Stand-in for the remote-development protocol's Maybe: only what this project calls.
package com.jetbrains.rd.util

sealed class Maybe<out T> {
  abstract val asNullable: T?

  data object None : Maybe<Nothing>() {
    override val asNullable: Nothing? get() = null
  }

  data class Just<T>(val value: T) : Maybe<T>() {
    override val asNullable: T get() = value
  }
}
