// Stand-in for the IDE platform's debug adapter connections: only what this project calls.
package com.intellij.platform.dap.connection

import com.intellij.execution.ExecutionException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import kotlin.time.Duration

interface DebugAdapterHandle : AutoCloseable {
  val inputStream: InputStream
  val outputStream: OutputStream
}

/** Connects to an adapter listening at [host]:[port], trying [attempts] times, [interval] apart. */
class DebugAdapterSocketConnection(host: String, port: Int, attempts: Int, interval: Duration) : DebugAdapterHandle {
  private val socket: Socket = run {
    var lastError: IOException? = null
    repeat(attempts) { attempt ->
      try {
        return@run Socket(host, port)
      }
      catch (e: IOException) {
        lastError = e
        if (attempt < attempts - 1) Thread.sleep(interval.inWholeMilliseconds)
      }
    }
    throw ExecutionException("Cannot connect to the debug adapter at $host:$port", lastError)
  }

  override val inputStream: InputStream get() = socket.getInputStream()
  override val outputStream: OutputStream get() = socket.getOutputStream()

  override fun close() = socket.close()
}
