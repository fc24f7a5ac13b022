// Stand-in for the IDE platform's modal progress: only what this project calls. The block runs on
// the calling thread until it completes.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

sealed class ModalTaskOwner {
  data class ProjectOwner(val project: Project) : ModalTaskOwner()

  data object Guess : ModalTaskOwner()

  companion object {
    @JvmStatic
    fun project(project: Project): ModalTaskOwner = ProjectOwner(project)

    @JvmStatic
    fun guess(): ModalTaskOwner = Guess
  }
}

fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking { action() }
