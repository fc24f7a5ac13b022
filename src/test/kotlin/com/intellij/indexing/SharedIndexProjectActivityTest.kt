/*
 * Runs the shared index post-startup activity on chunk ids stored in project properties and checks
 * which chunks are attached, which are skipped, and when a heavy scan is requested. The system
 * path is set before the host starts, so the activity finds a shared-index directory that holds
 * only chunk a. Heavy scan requests accumulate in ProjectIndexingDependenciesService across the
 * steps, so the later counts include earlier ones.
 */
package com.intellij.indexing

import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.TestHost
import com.intellij.indexing.shared.platform.impl.SharedIndexProjectActivity
import com.intellij.indexing.shared.platform.impl.SharedIndexProjectSettings
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.indexing.dependencies.ProjectIndexingDependenciesService
import java.nio.file.Files
import java.nio.file.InvalidPathException
import kotlin.io.path.createDirectories
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SharedIndexProjectActivityTest {
  @AfterEach
  fun tearDown() {
    TestHost.stop()
    // Cleared so that later tests use the default system path.
    System.clearProperty("idea.system.path")
  }

  @Test
  fun `stored chunks are attached or skipped, and a skipped one asks for a heavy scan`() {
    val system = Files.createTempDirectory("system")
    // Only a gets a directory, so a can be attached and b cannot.
    system.resolve("shared-index/a").createDirectories()
    System.setProperty("idea.system.path", system.toString())
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    val project = TestHost.project!!
    val requests = project.service<ProjectIndexingDependenciesService>().heavyScanningRequests
    assertEquals(emptyList<String>(), requests, "no stored chunks: nothing to do at open")

    PropertiesComponent.getInstance(project).setList(SharedIndexProjectSettings.ATTACHED_CHUNKS_KEY, listOf("a", "b"))
    // Finds the activity among the project's post-startup extensions, so it can be run again by
    // hand.
    val activity = ExtensionPointName<Any>("com.intellij.postStartupActivity").getExtensionList(project)
      .filterIsInstance<SharedIndexProjectActivity>().single()
    // The attach and skip summaries are written to standard error.
    val log = TestHost.captureErr { activity.runActivity(project) }
    assertTrue(log.contains("Attached 1 shared indexes: a"), log)
    assertTrue(log.contains("Skipped 1 shared indexes: b"), log)
    // One skipped chunk gives one heavy scan request.
    assertEquals(1, requests.size)

    // A NUL character cannot appear in a path, so building this chunk's path throws. A heavy scan
    // is still requested, which raises the count to 2.
    PropertiesComponent.getInstance(project).setList(SharedIndexProjectSettings.ATTACHED_CHUNKS_KEY, listOf("bad\u0000id"))
    assertThrows<InvalidPathException> { activity.runActivity(project) }
    assertEquals(2, requests.size, "a failure asks for a heavy scan too")
  }
}
