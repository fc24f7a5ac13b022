// Stand-in for the Puppet language front end's indexes: only what this project calls.
package com.intellij.lang.puppet.psi.stubs.indices

import com.intellij.lang.puppet.psi.stubs.PuppetStubBasedPsiElement
import com.intellij.psi.stubs.StubIndexKey

object PuppetSymbolStubsIndex {
  @JvmField
  val KEY: StubIndexKey<String, PuppetStubBasedPsiElement> = StubIndexKey.createIndexKey("puppet.symbol")
}

object PuppetTextSearchIndex {
  enum class Types { VARIABLE }
}
