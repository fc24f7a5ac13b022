// Stand-in for the IDE platform's NetUtils: only what this project calls.
package com.intellij.util.net

import java.net.InetAddress
import java.net.ServerSocket

object NetUtils {
  /** A port that is free on the loopback address now. */
  @JvmStatic
  fun findAvailableSocketPort(): Int = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
}
