package com.intellij.platform.daemon.client

import com.jetbrains.app.daemon.client.DaemonClient
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The client of the daemon that runs on this machine, once it can be reached.
 */
object DaemonProvider {
  private val RETRY_DELAY = 100.milliseconds
  private val TIMEOUT = 10.seconds

  /** Suspends until the daemon answers. */
  suspend fun await(): DaemonClient {
    while (true) {
      DaemonClient.connect()?.let { return it }
      delay(RETRY_DELAY)
    }
  }

  /** The client, or null when the daemon does not answer within the timeout. */
  suspend fun awaitWithTimeout(): DaemonClient? = withTimeoutOrNull(TIMEOUT) { await() }
}
