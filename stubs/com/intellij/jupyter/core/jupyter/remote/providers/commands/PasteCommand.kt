// Stand-in for the notebook server's paste command: only what this project calls.
package com.intellij.jupyter.core.jupyter.remote.providers.commands

import com.intellij.openapi.project.Project

abstract class PasteCommand(val project: Project, val parent: PasteCommand?) {
  abstract fun getTaskTitle(): String

  abstract suspend fun doExecute()
}
