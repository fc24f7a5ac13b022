// Stand-in for the IDE platform's WriteCommandAction: only what this project calls. Runs the block
// as one undoable command of the project's undo manager.
package com.intellij.openapi.command

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
  class Builder(private val project: Project?) {
    private var name: String? = null

    fun withName(name: String?): Builder = apply { this.name = name }

    fun run(action: Runnable) {
      if (project == null) action.run() else UndoManager.getInstance(project).command(name, action)
    }
  }

  @JvmStatic
  fun writeCommandAction(project: Project?): Builder = Builder(project)
}
