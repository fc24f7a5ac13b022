// Stand-in for the Puppet language front end's index of external facts: only what this project
// calls. No facts files are indexed here.
package com.intellij.lang.puppet.ide.navigation.plugins.facts

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.psi.PsiElement

object PuppetFactsIndex {
  @JvmStatic
  fun getAllEntries(project: Project): Collection<Pair<String, PsiElement>> = emptyList()

  @JvmStatic
  fun findElementsByKey(key: String, project: Project, maxCount: Int): Collection<PsiElement> = emptyList()
}
