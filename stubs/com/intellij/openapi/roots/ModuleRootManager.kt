// Stand-in for the IDE platform's ModuleRootManager: only what this project calls. The SDK and the
// roots a module was given.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager {
  var sdk: Sdk? = null
  var contentRoots: Array<VirtualFile> = VirtualFile.EMPTY_ARRAY
  var sourceRoots: Array<VirtualFile> = VirtualFile.EMPTY_ARRAY

  fun getSourceRoots(includingTests: Boolean): Array<VirtualFile> = sourceRoots

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = module.rootManager
  }
}
