// Stand-in for the IDE platform's modules: only what this project calls. A project's modules are
// the ones added with newModule (the project model import is not here).
package com.intellij.openapi.module

import com.intellij.facet.FacetManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import java.util.concurrent.CopyOnWriteArrayList

class Module(val name: String, val project: Project) {
  val rootManager: ModuleRootManager = ModuleRootManager()
  val facetManager: FacetManager = FacetManager()
}

@Service(Service.Level.PROJECT)
class ModuleManager(private val project: Project) {
  private val moduleList = CopyOnWriteArrayList<Module>()

  val modules: Array<Module> get() = moduleList.toTypedArray()

  fun newModule(name: String): Module = Module(name, project).also { moduleList += it }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}
