/*
 * Holds, per application, the handler for the latest daemon link, created in the service's
 * coroutine scope.
 */
package com.intellij.platform.daemon.frontend.split

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope

@Service
internal class DaemonConnectionService(private val cs: CoroutineScope) {
  /**
   * Volatile so that readers on other threads see the newest handler.
   */
  @Volatile
  var handler: DaemonLinkHandler? = null

  fun connect(user: String, sessionId: String) {
    handler = DaemonLinkHandler(cs, user, sessionId)
  }

  companion object {
    fun getInstance(): DaemonConnectionService {
      return service()
    }
  }
}
