// Stand-in for the HTTP client's selected environments: only what this project calls. The
// environment chosen for each .http file.
package com.intellij.httpClient.http.request.environment

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class HttpClientSelectedEnvironments {
  private val selected = ConcurrentHashMap<VirtualFile, String>()

  fun set(file: VirtualFile, environment: String) {
    selected[file] = environment
  }

  fun get(file: VirtualFile): String? = selected[file]

  companion object {
    fun getInstance(project: Project): HttpClientSelectedEnvironments = project.service()
  }
}
