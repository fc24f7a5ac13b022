// Stand-in for the IDE platform's ProjectIndexingDependenciesService: only what this project calls.
// There is no indexing here: a request for a heavy scan on the next open is logged and kept.
package com.intellij.util.indexing.dependencies

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

@Service(Service.Level.PROJECT)
class ProjectIndexingDependenciesService {
  val heavyScanningRequests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  fun requestHeavyScanningOnProjectOpen(debugReason: String) {
    Logger.getInstance(ProjectIndexingDependenciesService::class.java).info("Heavy scanning on project open requested: $debugReason")
    heavyScanningRequests += debugReason
  }
}
