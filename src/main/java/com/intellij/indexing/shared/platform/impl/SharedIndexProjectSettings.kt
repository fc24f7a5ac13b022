package com.intellij.indexing.shared.platform.impl

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The shared-index chunks attached to a project, kept in the project's properties between IDE sessions. */
@Service(Service.Level.PROJECT)
internal class SharedIndexProjectSettings(private val project: Project) {
  class State(val attachedChunks: List<String>)

  val state: State
    get() = State(PropertiesComponent.getInstance(project).getList(ATTACHED_CHUNKS_KEY).orEmpty())

  companion object {
    const val ATTACHED_CHUNKS_KEY: String = "shared.indexes.attached.chunks"

    fun getInstance(project: Project): SharedIndexProjectSettings = project.service()
  }
}
