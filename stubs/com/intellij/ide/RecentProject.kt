// Stand-in for the IDE platform's recent-project model: only what this project calls.
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.messages.Topic
import javax.swing.Icon

class RecentProjectStatus(isUnavailable: Boolean, statusText: String?, statusTooltip: String?)

/** An entry of the welcome screen's recent projects list that a provider other than the IDE's own history supplies. */
interface RecentProject {
  val displayName: String
  val projectPath: String
  val branchName: String?
  val providerName: String
  val providerPath: String
  val projectId: String
  val activationTimestamp: Long?
  val icon: Icon?
  val providerIcon: Icon?
  val status: RecentProjectStatus
  val additionalActions: List<AnAction>

  fun canOpenProject(): Boolean

  fun openProject(actionEvent: AnActionEvent)

  fun removeFromRecent()
}

interface RecentProjectsManager {
  fun interface RecentProjectsChange {
    fun change()
  }

  companion object {
    @JvmField
    val RECENT_PROJECTS_CHANGE_TOPIC: Topic<RecentProjectsChange> = Topic("Change of recent projects", RecentProjectsChange::class.java)
  }
}
