/*
 * Decides whether Code With Me is available by consulting two extension points in turn. Exclusive
 * enablers act as a gate, which passes on its own in unit tests and frontends. After that gate,
 * any registered availability service can veto, and with none registered the answer is true.
 */
package com.intellij.cwm.plugin.common

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.ide.productMode.IdeProductMode

abstract class CodeWithMeAvailabilityService {

  abstract fun isAvailable(): Boolean

  companion object {

    val EP_NAME: ExtensionPointName<CodeWithMeAvailabilityService> = ExtensionPointName.create<CodeWithMeAvailabilityService>("com.intellij.codeWithMeAvailability")

    fun isAvailable(): Boolean = when {
      !isExclusivelyEnabled() -> false
      // Each registered service is asked in turn, and a single false makes the whole result false.
      EP_NAME.extensionList.isNotEmpty() -> EP_NAME.extensionList.all { it.isAvailable() }
      else -> true
    }

    // Outside of unit tests and frontends, every registered enabler has to agree, and at least one must exist
    private fun isExclusivelyEnabled(): Boolean {
      if (ApplicationManager.getApplication().isUnitTestMode || IdeProductMode.isFrontend()) {
        return true
      }
      val enablers = ExclusiveCwmEnabler.EP_NAME.extensionList
      return enablers.isNotEmpty() && enablers.all { it.shouldEnableCwm() }
    }
  }
}
