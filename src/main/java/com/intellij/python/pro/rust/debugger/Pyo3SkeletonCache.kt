package com.intellij.python.pro.rust.debugger

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/**
 * The PyO3 items that the project's native modules expose to Python, as last scanned: they change
 * when a module is rebuilt, so a new binary refreshes them.
 */
@Service(Service.Level.PROJECT)
internal class Pyo3SkeletonCache(private val project: Project) {
  @Volatile
  private var cached: List<Pyo3RustItem>? = null

  val items: List<Pyo3RustItem> get() = cached ?: Pyo3AnnotationVfsScanner(project).items.also { cached = it }

  fun refreshInBackground() {
    ApplicationManager.getApplication().executeOnPooledThread {
      cached = Pyo3AnnotationVfsScanner(project).items
      LOG.info("PyO3 skeletons of ${project.name} refreshed: ${cached?.size} items")
    }
  }

  companion object {
    private val LOG = logger<Pyo3SkeletonCache>()

    fun getInstance(project: Project): Pyo3SkeletonCache = project.service()
  }
}
