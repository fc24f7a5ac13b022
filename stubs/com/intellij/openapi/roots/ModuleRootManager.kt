// Stand-in for the IDE platform's ModuleRootManager: only what this project calls. The SDK a
// module was given.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk

class ModuleRootManager {
  var sdk: Sdk? = null

  companion object {
    @JvmStatic
    fun getInstance(module: Module): ModuleRootManager = module.rootManager
  }
}
