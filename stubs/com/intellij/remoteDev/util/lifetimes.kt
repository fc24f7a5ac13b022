// Stand-in for the remote-development utilities: only what this project calls.
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs the action when the lifetime ends, or now when it has ended. */
fun Lifetime.onTerminationOrNow(action: () -> Unit) {
  if (!onTerminationIfAlive(action)) action()
}
