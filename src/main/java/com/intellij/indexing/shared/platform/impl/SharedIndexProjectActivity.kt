/*
 * On project startup, re-attaches the shared index chunks that project settings recorded in an
 * earlier session and logs which ones attached and which were skipped. If any chunk is skipped, or
 * if something other than cancellation throws, the indexing dependencies service is asked for a
 * heavy scan on project open.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.util.indexing.dependencies.ProjectIndexingDependenciesService

internal class SharedIndexProjectActivity : StartupActivity.RequiredForSmartMode {
  override fun runActivity(project: Project) = try {
    attachChunksFromPreviousIDESession(project)
  }
  catch (pce: ProcessCanceledException) {
    // Cancellation is rethrown as is, without asking for a heavy scan.
    throw pce
  }
  catch (t: Throwable) {
    project.service<ProjectIndexingDependenciesService>()
      .requestHeavyScanningOnProjectOpen("Could not attach some shared indexes chunks. Exception: ${t.message}")
    // Rethrown after the scan request, so the failure still reaches the caller.
    throw t
  }

  private fun attachChunksFromPreviousIDESession(project: Project) {
    // An empty list returns at once, with no logging and no scan request.
    val chunkIds = SharedIndexProjectSettings.getInstance(project).state.attachedChunks.ifEmpty { return }
    val (attached, skipped) = chunkIds.partition {
      // Comparing to true means a null result counts as skipped, the same as false.
      SharedIndexChunkConfiguration.getInstance().attachExistingChunk(project, it) == true
    }
    if (attached.isNotEmpty()) LOG.info("Attached ${attached.size} shared indexes: ${attached.joinToString()}")
    if (skipped.isNotEmpty()) {
      LOG.warn("Skipped ${skipped.size} shared indexes: ${skipped.joinToString()}")
      project.service<ProjectIndexingDependenciesService>()
        .requestHeavyScanningOnProjectOpen("Shared indexes could not load ${skipped.size} chunks." +
                                           " Invalidate indexing flag in project [${project.name}] and continue.")
    }
  }

  private companion object {
    private val LOG = Logger.getInstance(SharedIndexProjectActivity::class.java)
  }
}
