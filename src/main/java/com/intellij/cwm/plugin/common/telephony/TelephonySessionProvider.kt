/*
 * Delegates session creation and the support check to the first provider registered under the
 * telephonySessionProvider extension point. When no provider is registered, create returns null
 * and isSupported returns false.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

interface TelephonySessionProvider {
  companion object {
    private val EP_NAME: ExtensionPointName<TelephonySessionProvider> =
      ExtensionPointName.create("com.intellij.cwm.telephonySessionProvider")

    fun create(lifetime: Lifetime, project: Project, jitsiRoomUrlString: String): TelephonySession? {
      // Only the first registered extension is used; any later ones are ignored.
      return EP_NAME.extensionList.firstOrNull()?.createSession(lifetime, project, jitsiRoomUrlString)
    }

    fun isSupported(): Boolean {
      return EP_NAME.extensionList.firstOrNull()?.isSupported() ?: false
    }
  }

  fun isSupported(): Boolean
  fun createSession(lifetime: Lifetime, project: Project, jitsiRoomUrlString: String): TelephonySession
}
