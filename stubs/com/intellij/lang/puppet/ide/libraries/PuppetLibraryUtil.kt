// Stand-in for the Puppet language front end's bundled type stubs: only what this project calls.
// No types are bundled here: the file is empty.
package com.intellij.lang.puppet.ide.libraries

import com.intellij.lang.puppet.psi.impl.PuppetFile
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

object PuppetLibraryUtil {
  @JvmStatic
  fun getPuppetTypesStubsFile(project: Project): PsiElement = PuppetFile(project, "puppet-types.pp")
}
