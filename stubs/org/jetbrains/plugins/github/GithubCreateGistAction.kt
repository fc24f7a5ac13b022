// Stand-in for the GitHub plug-in's "Create Gist" action: only what this project calls. GitHub is
// not reachable here: the gist that would be posted (the file's name and contents) is printed.
package org.jetbrains.plugins.github

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction

open class GithubCreateGistAction : DumbAwareAction("Create Gist…") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && e.getData(CommonDataKeys.VIRTUAL_FILE) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val text = String(file.contentsToByteArray(), file.charset)
    println("[github] no GitHub account: gist of ${file.name} (${text.length} chars) not posted")
  }
}
