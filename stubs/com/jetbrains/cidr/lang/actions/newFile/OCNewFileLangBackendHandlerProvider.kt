// Stand-in for the C++ language plug-in's language back end of new files: only what this project
// calls. Sources are C++ by their extension.
package com.jetbrains.cidr.lang.actions.newFile

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object OCNewFileLangBackendHandlerProvider {
  class Handler {
    val fileType: FileType = object : FileType {
      override fun getName(): String = "ObjectiveC"
      override fun getDescription(): String = "C/C++"
      override fun getDefaultExtension(): String = "cpp"
      override fun getIcon(): Icon = EmptyIcon.ICON_16
    }

    fun isCppFileExtension(extension: String, project: Project): Boolean = extension in setOf(".cpp", ".cc", ".cxx", ".c++")
  }

  private val handler = Handler()

  @JvmStatic
  fun getHandler(): Handler = handler
}
