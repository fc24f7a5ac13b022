/*
 * Picks the directory that backs a thin-client project, either stable per project id or a fresh
 * temporary one.
 */
package com.intellij.platform.frontend.split.base.core

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.createDirectories
import com.jetbrains.rd.ide.model.RdProjectId
import java.io.File
import java.nio.file.Path

object ThinClientProjectUtil {
  const val PROJECTS_DIR_NAME = "projects"

  fun createProjectDir(projectId: RdProjectId): Path {
    // With the registry flag on, the SHA-1 hex of the id names the folder, so the same id reuses
    // its settings; otherwise each call makes a new temp dir deleted on exit.
    return if (Registry.`is`("rdct.persist.project.settings", false)) {
      val projectHash = DigestUtil.sha1Hex(projectId.value)
      val path = PathManager.getOriginalConfigDir().resolve(PROJECTS_DIR_NAME).resolve(projectHash)
      path.createDirectories()
      path
    }
    else {
      FileUtil.createTempDirectory(File(PathManager.getConfigPath()), "thinProject", null, true).toPath()
    }
  }
}
