// Stand-in for the remote-development protocol's lifetimes: only what this project calls. Ending a
// lifetime runs its termination actions, newest first, and so ends the lifetimes nested in it.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CancellationException

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  internal var alive = true
    private set

  /** Keeps the action for the end; false, keeping nothing, when the lifetime has ended. */
  internal fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) { if (alive) actions.add(action) else false }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> if (!onTerminationIfAlive(nested::terminate)) nested.terminate() }

  /** Runs the opening now and the termination action at the end, only while the lifetime is alive. */
  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    if (!alive) return
    opening()
    if (!onTerminationIfAlive(terminationAction)) terminationAction()
  }

  protected fun terminateLifetime() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}

val Lifetime.isAlive: Boolean
  get() = alive

fun Lifetime.throwIfNotAlive() {
  if (!alive) throw CancellationException("The lifetime has ended")
}

/** A lifetime that ends with either of the two. */
fun Lifetime.intersect(other: Lifetime): LifetimeDefinition =
  createNested().also { both -> if (!other.onTerminationIfAlive(both::terminate)) both.terminate() }
