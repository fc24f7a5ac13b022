/*
 * Presents an IntellijWorkspace as a RecentProject by reading its title, location, branch,
 * provider and id anew on each property access, with no icons, extra actions or stored state.
 * Opening and removal are handed to the application-level DaemonRecentProjectService.
 */
package com.intellij.platform.daemon.workspaces

import com.intellij.ide.RecentProject
import com.intellij.ide.RecentProjectStatus
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace

import javax.swing.Icon

/**
 * Wrapper to represent an [IntellijWorkspace] as a [RecentProject].
 */
class DaemonRecentProject(private val workspace: IntellijWorkspace) : RecentProject {
  override val displayName: String
    get() = workspace.title

  override val projectPath: String
    get() = workspace.location

  override val branchName: String?
    get() = workspace.branch

  override val providerName: String
    get() = workspace.providerName

  /**
   * The provider path is the workspace's environment name, not a file path.
   */
  override val providerPath: String
    get() = workspace.environmentName

  override val projectId: String
    get() = workspace.id

  override val activationTimestamp: Long?
    get() = workspace.lastModified

  override val icon: Icon?
    get() = null

  override val providerIcon: Icon?
    get() = null

  override val status: RecentProjectStatus
    get() = RecentProjectStatus(false, null, null)

  override val additionalActions: List<AnAction>
    get() = emptyList()

  override fun canOpenProject(): Boolean {
    return false
  }

  override fun openProject(actionEvent: AnActionEvent) {
    val service = service<DaemonRecentProjectService>()
    // The event's project may be null, so the service receives either the calling project or none.
    service.openProject(this, actionEvent.project)
  }

  override fun removeFromRecent() {
    val service = service<DaemonRecentProjectService>()
    // Removal is keyed only by the workspace id, the same value exposed as projectId.
    service.removeFromRecent(workspace.id)
  }
}
