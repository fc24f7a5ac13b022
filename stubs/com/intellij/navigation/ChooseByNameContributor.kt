// Stand-in for the IDE platform's ChooseByNameContributor: only what this project calls.
package com.intellij.navigation

import com.intellij.openapi.extensions.ExtensionPointName

interface ChooseByNameContributor {
  companion object {
    @JvmField
    val FILE_EP_NAME: ExtensionPointName<ChooseByNameContributor> = ExtensionPointName("com.intellij.gotoFileContributor")
  }
}
