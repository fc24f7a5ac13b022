// Stand-in for the split frontend's connection progress windows: only what this project calls. A
// provider is an extension of com.intellij.platform.frontend.split.connectionProgressWindowProvider;
// the host's own calls on a window are not played here.
package com.intellij.platform.frontend.split.connection.comms

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.CoroutineScope

interface ConnectionProgressWindow

interface ConnectionProgressWindowProvider {
  fun createConnectionProgressWindow(isUnattendedMode: Boolean, cs: CoroutineScope): ConnectionProgressWindow?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ConnectionProgressWindowProvider> =
      ExtensionPointName("com.intellij.platform.frontend.split.connectionProgressWindowProvider")
  }
}
