// Stand-in for the Puppet language front end's indexes: only what this project calls.
package com.intellij.lang.puppet.psi.stubs.indices

import com.intellij.lang.puppet.psi.impl.PuppetDefinition
import com.intellij.lang.puppet.psi.stubs.PuppetStubBasedPsiElement
import com.intellij.psi.stubs.StubIndexKey

object PuppetSymbolStubsIndex {
  @JvmField
  val KEY: StubIndexKey<String, PuppetStubBasedPsiElement> = StubIndexKey.createIndexKey("puppet.symbol")
}

/** The classes, defines and nodes of every Puppet file of the project, under their full names. */
object PuppetDefinitionsIndex {
  @JvmField
  val KEY: StubIndexKey<String, PuppetDefinition> = StubIndexKey.createIndexKey("puppet.definition")
}

object PuppetTextSearchIndex {
  enum class Types { VARIABLE }
}
