// Stand-in for the IDE platform's StubIndexExtension: only what this project calls.
package com.intellij.psi.stubs

import com.intellij.openapi.extensions.ExtensionPointName

interface StubIndexExtension<K, P> {
  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<StubIndexExtension<*, *>> = ExtensionPointName("com.intellij.stubIndex")
  }
}
