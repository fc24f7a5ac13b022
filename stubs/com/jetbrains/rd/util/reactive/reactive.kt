// Stand-in for the remote-development protocol's reactive properties: only what this project calls.
// Advising a property hands the handler its value now and each new value, while the lifetime lasts.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<T> : ISource<T> {
  val value: T
}

/** A property that may have no value yet: its handlers get values only. */
interface IOptPropertyView<T : Any> : ISource<T>

class Property<T>(initial: T) : IPropertyView<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      handlers.forEach { it(value) }
    }

  fun set(newValue: T) {
    value = newValue
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracketIfAlive({ handlers.add(handler) }, { handlers.remove(handler) })
    if (handler in handlers) handler(value)
  }
}

class OptProperty<T : Any> : IOptPropertyView<T> {
  private val property = Property<T?>(null)

  fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { if (it != null) handler(it) }
}

class Signal<T>

fun <T : Any> IOptPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) {
    handler(prev, it)
    prev = Maybe.Just(it)
  }
}

fun <T, R> IPropertyView<T>.flowInto(lifetime: Lifetime, target: Property<R>, transform: (T) -> R) = advise(lifetime) { target.set(transform(it)) }

/** Each value gets a lifetime nested in [lifetime] that ends when the value changes. */
private fun <T> IPropertyView<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: LifetimeDefinition? = null
  advise(lifetime) { value ->
    current?.terminate()
    current = lifetime.createNested().also { handler(it, value) }
  }
}

fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = view(lifetime) { lt, value -> if (value != null) handler(lt, value) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) = view(lifetime) { lt, value -> if (value) handler(lt) }
