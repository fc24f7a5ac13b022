/*
 * Supplies the connection progress window from the daemon service's current link handler, so
 * progress appears in that handler's dialog.
 */
package com.intellij.platform.daemon.frontend.split

import com.intellij.platform.frontend.split.connection.comms.ConnectionProgressWindow
import com.intellij.platform.frontend.split.connection.comms.ConnectionProgressWindowProvider
import kotlinx.coroutines.CoroutineScope

class DaemonConnectionProgressWindowProvider: ConnectionProgressWindowProvider {
  override fun createConnectionProgressWindow(
    isUnattendedMode: Boolean,
    cs: CoroutineScope,
  ): ConnectionProgressWindow? {
    // Null until a link has been connected; both arguments are ignored.
    return DaemonConnectionService.getInstance().handler?.connectionProgressWindow
  }
}
