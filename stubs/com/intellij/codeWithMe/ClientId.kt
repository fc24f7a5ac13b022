// Stand-in for the IDE platform's ClientId: only what this project calls. Only the local client
// runs here, so all code runs under the local id.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @JvmStatic
    val localId: ClientId = ClientId("Host")

    @JvmStatic
    val isCurrentlyUnderLocalId: Boolean
      get() = true

    @JvmStatic
    fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = action()
  }
}
