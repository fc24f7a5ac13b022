package com.intellij.jupyter.github.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import org.jetbrains.plugins.github.GithubCreateGistAction

class JupyterNotebookGithubCreateGistAction : GithubCreateGistAction() {

  override fun update(e: AnActionEvent) {
    // Hidden in the search popup; otherwise the parent's update decides.
    if (e.isFromSearchPopup) {
      e.presentation.isEnabledAndVisible = false
    }
    else {
      super.update(e)
    }
  }
}
