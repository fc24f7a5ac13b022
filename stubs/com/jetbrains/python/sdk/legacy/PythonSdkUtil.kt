// Stand-in for the Python plug-in's legacy SDK helpers: only what this project calls. The SDKs
// known here are those of the open projects' modules.
package com.jetbrains.python.sdk.legacy

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager

object PythonSdkUtil {
  @JvmStatic
  fun findSdkByPath(path: String?): Sdk? = ProjectManager.getInstance().openProjects.asSequence()
    .flatMap { ModuleManager.getInstance(it).modules.asSequence() }
    .mapNotNull { ModuleRootManager.getInstance(it).sdk }.firstOrNull { it.homePath == path }

  @JvmStatic
  fun findPythonSdk(module: Module?): Sdk? = module?.let { ModuleRootManager.getInstance(it).sdk }
}
