/*
 * Declares the extension point whose implementations must all agree, through shouldEnableCwm,
 * before Code With Me is enabled outside tests and frontends.
 */
package com.intellij.cwm.plugin.common

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface ExclusiveCwmEnabler {
  fun shouldEnableCwm(): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<ExclusiveCwmEnabler> = ExtensionPointName.create("com.intellij.cwm.plugin.cwmEnabler")
  }
}
