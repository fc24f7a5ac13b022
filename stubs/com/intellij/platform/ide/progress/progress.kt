// Stand-in for the IDE platform's modal and background progress: only what this project calls. The
// block runs on the calling thread until it completes; the suspending forms print their title first.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import java.awt.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

sealed class ModalTaskOwner {
  data class ProjectOwner(val project: Project) : ModalTaskOwner()

  data object Guess : ModalTaskOwner()

  data class ComponentOwner(val component: Component) : ModalTaskOwner()

  companion object {
    @JvmStatic
    fun project(project: Project): ModalTaskOwner = ProjectOwner(project)

    @JvmStatic
    fun guess(): ModalTaskOwner = Guess

    @JvmStatic
    fun component(component: Component): ModalTaskOwner = ComponentOwner(component)
  }
}

/**
 * Runs the action blocking on the calling thread with no progress window, ignoring owner and
 * title, unlike the platform, which shows a modal progress dialog with that title.
 */
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

class TaskCancellation private constructor() {
  companion object {
    @JvmStatic
    fun cancellable(): TaskCancellation = TaskCancellation()
  }
}

suspend fun <T> withModalProgress(owner: ModalTaskOwner, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return coroutineScope(action)
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return coroutineScope(action)
}
