// Stand-in for the IDE platform's observable properties: only what this project calls. A value
// that tells its listeners when it changes.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

class AtomicProperty<T>(@Volatile private var value: T) {
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

  fun get(): T = value

  fun set(value: T) {
    if (this.value == value) return
    this.value = value
    listeners.forEach { it(value) }
  }

  fun afterChange(listener: (T) -> Unit) {
    listeners.add(listener)
  }
}

fun <T> AtomicProperty<T>.whenPropertyChanged(listener: (T) -> Unit) = afterChange(listener)
