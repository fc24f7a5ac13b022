// Stand-in for the IDE platform's EventDispatcher: only what this project calls. The multicaster
// calls every listener in turn.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listenerList = CopyOnWriteArrayList<T>()

  @Suppress("UNCHECKED_CAST")
  val multicaster: T = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
    if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
    listenerList.forEach {
      try {
        method.invoke(it, *(args ?: emptyArray()))
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    null
  } as T

  val listeners: List<T> get() = listenerList

  fun addListener(listener: T) {
    listenerList.add(listener)
  }

  fun addListener(listener: T, parentDisposable: Disposable) {
    listenerList.add(listener)
    Disposer.register(parentDisposable) { listenerList.remove(listener) }
  }

  fun removeListener(listener: T) {
    listenerList.remove(listener)
  }

  companion object {
    @JvmStatic
    fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)
  }
}
