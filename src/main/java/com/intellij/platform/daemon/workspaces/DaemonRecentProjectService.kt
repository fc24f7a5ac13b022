/*
 * Keeps a live list of remote workspaces reported by a background daemon and opens them on
 * request. On construction it launches a coroutine that waits for the daemon client and subscribes
 * to workspace updates. For each update it asks the IntelliJ endpoint about the listed ids and
 * keeps only non-local workspaces built for this IDE's product code. It then publishes them
 * through recentProjects and fires the recent-projects change topic on the EDT. openProject runs
 * the open-workspace exchange in the same injected scope, showing background progress when a
 * current project is given, and raises a notification when the daemon reports an error.
 */
package com.intellij.platform.daemon.workspaces

import com.intellij.ide.RecentProjectsManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrHandleException
import com.intellij.openapi.project.Project
import com.intellij.platform.daemon.client.DaemonProvider
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.util.application
import com.jetbrains.app.daemon.endpoints.intellij.client.daemonIntellijApi
import com.jetbrains.app.daemon.endpoints.remDev.client.ws.daemonRemDevWsApi
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.OpenWorkspaceDaemonMessage
import com.jetbrains.app.daemon.endpoints.workspaces.client.ws.daemonWorkspacesWsApi
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service
class DaemonRecentProjectService(private val coroutineScope: CoroutineScope) {
  /**
   * Taken from the running IDE's build; a workspace is listed only when its productCodes contain
   * this value.
   */
  private val productCode = ApplicationInfo.getInstance().build.productCode
  /**
   * Starts empty and is replaced as a whole list on each accepted update, never edited in place.
   */
  private val _recentProjects = MutableStateFlow(emptyList<DaemonRecentProject>())

  val recentProjects = _recentProjects.asStateFlow()

  init {
    coroutineScope.launch {
      LOG.debug { "Get daemon client" }
      // Suspends with no time limit, unlike openProject, which gives up after a timeout.
      val client = DaemonProvider.await()
      LOG.debug { "Subscribe to workspace updates" }

      // A failure of the subscription itself is logged once; nothing in this block subscribes
      // again.
      runCatching {
        val api = client.daemonWorkspacesWsApi()
        api.workspaces { updates ->
          updates.collect { workspaces ->
            LOG.debug { "Workspaces updated" }
            // A failure for one update is logged and that update is skipped through
            // return@collect, so the previously published list stays and later updates are still
            // processed.
            val intellijWorkspaces = runCatching {
              val intellijApi = client.daemonIntellijApi()
              intellijApi.listWorkspaces(workspaces.map { it.id })
            }.getOrHandleException {
              LOG.error("Failed to get IntelliJ workspaces", it)
            } ?: return@collect

            val filteredWorkspaces = intellijWorkspaces
              .filter { it.environmentName != LOCAL_ENVIRONMENT_NAME && productCode in it.productCodes }

            LOG.debug { "Filtered workspaces: $filteredWorkspaces" }
            _recentProjects.value = filteredWorkspaces.map { DaemonRecentProject(it) }

            // The state is set before the topic fires, so listeners that read recentProjects see
            // the new list.
            withContext(Dispatchers.EDT) {
              application.messageBus.syncPublisher(RecentProjectsManager.RECENT_PROJECTS_CHANGE_TOPIC).change()
            }
          }
        }
      }.getOrHandleException {
        LOG.error("Failed to subscribe to workspace updates", it)
      }
    }
  }

  fun openProject(recentProject: DaemonRecentProject, currentProject: Project?) {
    coroutineScope.launch {
      val projectId = recentProject.projectId
      LOG.debug { "Open project $projectId" }
      // A null result means the daemon was not reached in time, and the request ends without a log
      // or notification.
      val client = DaemonProvider.awaitWithTimeout() ?: return@launch

      runCatching {
        // Written from inside the exchange lambda; it stays null if no final message arrives.
        var result: OpenWorkspaceDaemonMessage? = null
        val api = client.daemonRemDevWsApi()

        api.workspacesOpen(projectId) { incoming, outgoing ->
          result = if (currentProject != null) {
            showOpeningProgress(recentProject, currentProject, incoming, outgoing)
          }
          else {
            // don't use a progress indicator
            incoming.consumeAsFlow().lastOrNull()
          }
        }

        (result as? OpenWorkspaceDaemonMessage.OpenWorkspaceError)?.let {
          LOG.error("Failed to open workspace for project $projectId with ${it.error}")
          Notification("Recent Projects",
                       DaemonWorkspacesBundle.message("notification.title.opening.project.error"),
                       NotificationType.ERROR)
            .notify(currentProject)
        }
      }.getOrHandleException {
        LOG.error("Failed to open workspace for project $projectId", it)
      }
    }
  }

  private suspend fun showOpeningProgress(
    recentProject: DaemonRecentProject,
    currentProject: Project,
    incoming: ReceiveChannel<OpenWorkspaceDaemonMessage>,
    outgoing: SendChannel<OpenWorkspaceClientMessage>,
  ): OpenWorkspaceDaemonMessage? {
    var result: OpenWorkspaceDaemonMessage? = null

    withBackgroundProgress(currentProject,
                           DaemonWorkspacesBundle.message("progress.title.opening.project", recentProject.displayName),
                           cancellable = false) {
      // Progress maps to a fraction, so completed 3 of estimated 4 reports 0.75.
      reportRawProgress { reporter ->
        incoming.consumeAsFlow().collect { message ->
          when (message) {
            is OpenWorkspaceDaemonMessage.OpenWorkspaceProgress -> reporter.fraction(message.completed / message.estimated.toDouble())
            is OpenWorkspaceDaemonMessage.OpenWorkspaceAuthRequest -> {
              // auth requests are ignored
            }
            // Success forces the bar to full whatever the last progress fraction was.
            OpenWorkspaceDaemonMessage.OpenWorkspaceSuccess -> {
              reporter.fraction(1.0)
              result = message
            }
            is OpenWorkspaceDaemonMessage.OpenWorkspaceError -> {
              result = message
            }
            is OpenWorkspaceDaemonMessage.Unknown -> LOG.warn("Unhandled message: $message")
          }
        }
      }
    }

    // Holds the last success or error seen; progress, auth and unknown messages leave it
    // unchanged.
    return result
  }

  fun removeFromRecent(projectId: String) {
    coroutineScope.launch {
      LOG.debug { "Remove project $projectId from recent" }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(DaemonRecentProjectService::class.java)

    /**
     * Compared exactly against each workspace's environmentName.
     */
    private const val LOCAL_ENVIRONMENT_NAME = "Local"

    private val WORKSPACE_UPDATE_DEBOUNCE_TIMEOUT = 100.milliseconds
  }
}
