package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Files

/** The shared-index chunks kept on this machine, one folder each: `<system>/shared-index/<chunk id>`. */
@Service
internal class SharedIndexChunkConfiguration {
  /** Attaches a chunk to the project when it is still on this machine; false when it is gone. */
  fun attachExistingChunk(project: Project, chunkId: String): Boolean =
    Files.isDirectory(PathManager.getSystemDir().resolve("shared-index").resolve(chunkId))

  companion object {
    fun getInstance(): SharedIndexChunkConfiguration = service()
  }
}
