package com.jetbrains.django.facet

import com.intellij.facet.Facet
import com.intellij.facet.FacetManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The Django support of a module. */
class DjangoFacet(module: Module, configuration: DjangoFacetConfiguration) : Facet<DjangoFacetConfiguration>(module, configuration) {
  companion object {
    @JvmStatic
    fun getInstance(module: Module): DjangoFacet? = FacetManager.getInstance(module).getFacetByType(DjangoFacet::class.java)
  }
}

/** [projectRootFolder]: the Django project's folder (where manage.py is); [settingsModule]: its settings, as `mysite.settings`. */
class DjangoFacetConfiguration(val projectRootFolder: String, val settingsModule: String) {
  val projectRootFolderFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(projectRootFolder)
}
