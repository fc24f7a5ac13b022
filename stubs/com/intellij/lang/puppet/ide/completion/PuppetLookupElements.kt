// Stand-in for the Puppet language front end's completion items: only what this project calls.
package com.intellij.lang.puppet.ide.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.puppet.psi.impl.PuppetVariable
import com.intellij.psi.PsiElement

object PuppetLookupElements {
  private class Item(private val lookupString: String) : LookupElement() {
    override fun getLookupString(): String = lookupString
  }

  @JvmStatic
  fun forVariable(variable: PuppetVariable): LookupElement = Item(variable.getName().orEmpty())

  @JvmStatic
  fun forExternalFact(name: String, element: PsiElement): LookupElement = Item(name)
}
