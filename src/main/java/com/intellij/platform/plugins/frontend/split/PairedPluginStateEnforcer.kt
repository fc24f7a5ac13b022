/*
 * Compares the plugin sets of the frontend and the backend and disables paired plugins whose
 * states disagree. enforceMismatchedPlugins first checks a registry switch, then has
 * collectValidationState read both sides concurrently into snapshots. It turns those snapshots
 * into a filtered list of mismatched pairs and passes all of their client and backend IDs to one
 * disablePluginsWithDependencies call on the shared controller. A warning notification naming the
 * plugins follows only when that call reports no error.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.ide.plugins.DisabledPluginsState
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.marketplace.ApplyPluginsStateResult
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.platform.plugins.frontend.split.ui.pluginManager.FrontendDelegatingPluginManagerController
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal object PairedPluginStateEnforcer {

  /**
   * When backend data is unavailable, backendSnapshot is PluginSetSnapshot.EMPTY and
   * excludedPluginIds is empty.
   */
  internal data class ValidationState(
    val clientSnapshot: PluginSetSnapshot,
    val backendSnapshot: PluginSetSnapshot,
    val excludedPluginIds: Set<String>,
  )

  private val pluginManagerController = FrontendDelegatingPluginManagerController()

  private val LOG: Logger = logger<PairedPluginStateEnforcer>()
  /**
   * When this registry value is true, enforcement returns an empty result before any plugin state
   * is read.
   */
  private const val DISABLE_ENFORCEMENT_REGISTRY_KEY: String =
    "plugins.rd.plugin.sync.disable.paired.plugin.state.enforcement"

  suspend fun enforceMismatchedPlugins(project: Project?): ApplyPluginsStateResult {
    if (isDisabled()) {
      LOG.info("Skipping paired plugin state enforcement: disabled by registry key $DISABLE_ENFORCEMENT_REGISTRY_KEY")
      return ApplyPluginsStateResult()
    }

    val validationState = collectValidationState()
    val clientSnapshot = validationState.clientSnapshot
    val backendSnapshot = validationState.backendSnapshot
    val excludedPluginIds = validationState.excludedPluginIds
    // Raw mismatches skip excludedPluginIds and are then narrowed to actionable ones. An empty
    // result ends the method with a default result, so there is no controller call and no
    // notification.
    val mismatchedPairs = filterActionablePluginPairMismatches(
      mismatches = calculatePluginPairMismatches(clientSnapshot, backendSnapshot, excludedPluginIds),
      clientSnapshot = clientSnapshot,
      backendSnapshot = backendSnapshot,
    )
    if (mismatchedPairs.isEmpty()) return ApplyPluginsStateResult()

    // Display names are taken from the snapshots read before anything is disabled.
    val disabledPluginNames = getMismatchedPluginDisplayNames(mismatchedPairs, clientSnapshot, backendSnapshot)

    LOG.info(
      "Disabling paired plugins with inconsistent frontend/backend state: ${
        mismatchedPairs.joinToString { "${it.pluginPair.clientPluginId}/${it.pluginPair.backendPluginId} -> ${it.reasons}" }
      }"
    )

    // LinkedHashSet keeps the order of the pairs and drops repeats, so two pairs sharing one
    // backend plugin yield a single backend ID.
    val clientPluginIds = mismatchedPairs.mapTo(LinkedHashSet()) { PluginId.getId(it.pluginPair.clientPluginId) }
    val backendPluginIds = mismatchedPairs.mapTo(LinkedHashSet()) { PluginId.getId(it.pluginPair.backendPluginId) }

    return pluginManagerController.disablePluginsWithDependencies(
      clientPluginIds = clientPluginIds,
      backendPluginIds = backendPluginIds,
      project = project,
    ).also { result ->
      if (result.error == null) {
        // needRestart from the controller result selects which message text is shown.
        showDisabledPluginsNotification(project, disabledPluginNames, result.needRestart)
      }
    }
  }

  /**
   * The four async tasks run in parallel. If any of them throws, coroutineScope cancels the others
   * and the exception reaches enforceMismatchedPlugins.
   */
  private suspend fun collectValidationState(): ValidationState = coroutineScope {
    val clientPublicationDeferred = async {
      PluginPublicationProvider.getInstance(PluginHostSide.FRONTEND).getPluginPublication()
    }
    val clientPluginsDeferred = async {
      PluginManagerCore.getLoadingResult().discoveredPlugins.associateBy { it.pluginId.idString }
    }
    val clientDisabledPluginIdsDeferred = async {
      DisabledPluginsState.disabledPlugins().mapTo(mutableSetOf()) { it.idString }
    }
    val backendDataDeferred = async {
      // Backend state is read only when the plugins.sync platform plugin is a client plugin.
      // Otherwise the null result yields an empty backend snapshot.
      if (!ClientPluginManagementUtil.isClientPlugin(PlatformPlugins.PLUGINS_SYNC_PLATFORM_PLUGIN_ID)) {
        LOG.info("Skipping paired plugin state enforcement: plugins.sync Core Plugin is not a Client Plugin.")
        return@async null
      }

      withKernel {
        val backendPublication = pluginPublicationInitialized()
        // Keys are plain ID strings, matching the idString keys of the client map. associateBy
        // keeps the last descriptor when IDs repeat.
        val backendPlugins = getPlugins(onBackend = true, includeModules = false)
          .associateBy { it.plugin.pluginId.idString }
        val backendDisabledPluginIds = getDisabledPluginIds(onBackend = true).mapTo(mutableSetOf()) { it.rawValue }
        BackendPluginValidationState(backendPublication, backendPlugins, backendDisabledPluginIds)
      }
    }
    val clientPublication = clientPublicationDeferred.await()
    val clientPlugins = clientPluginsDeferred.await()
    // Only the client snapshot receives parent plugin IDs. The backend snapshot is built without
    // them.
    val clientSnapshot = buildPluginSetSnapshot(
      publication = clientPublication,
      plugins = clientPlugins,
      parentPluginIds = clientPlugins.getParentPluginIds(),
      disabledPluginIds = clientDisabledPluginIdsDeferred.await(),
    )
    val backendSnapshot = backendDataDeferred.await()?.let {
      buildPluginSetSnapshot(
        publication = it.publication,
        plugins = it.plugins,
        disabledPluginIds = it.disabledPluginIds,
      )
    }

    // Without backend data there is nothing to compare against
    if (backendSnapshot == null) return@coroutineScope ValidationState(clientSnapshot, PluginSetSnapshot.EMPTY, emptySet())

    // Exclusions are computed only when both snapshots exist.
    val excludedPluginIds = computeExcludedPluginIds(clientSnapshot, backendSnapshot)
    ValidationState(clientSnapshot, backendSnapshot, excludedPluginIds)
  }

  private fun showDisabledPluginsNotification(
    project: Project?,
    disabledPluginNames: List<String>,
    needRestart: Boolean,
  ) {
    // The message gets the count and the comma-joined names, so ["A", "B"] gives 2 and "A, B".
    val messageKey = if (needRestart) "plugins.sync.disabled.restart.required.label" else "plugins.sync.disabled.label"
    val notification = NotificationGroupManager.getInstance()
      .getNotificationGroup("Plugins Sync")
      .createNotification(
        ClientPluginsBundle.message(messageKey, disabledPluginNames.size, disabledPluginNames.joinToString()),
        NotificationType.WARNING,
      )
      .setTitle(ClientPluginsBundle.message("plugins.sync.disabled.title"))
    notification.notify(project)
  }

  /**
   * Reads the registry through the async accessor, so the check can suspend instead of blocking.
   */
  private suspend fun isDisabled(): Boolean = RegistryManager.getInstanceAsync().get(DISABLE_ENFORCEMENT_REGISTRY_KEY).asBoolean()

  /**
   * Lets the single withKernel block return the backend publication, plugins and disabled IDs
   * together as one deferred value.
   */
  private data class BackendPluginValidationState(
    val publication: PluginPublication,
    val plugins: Map<String, PluginDescriptor>,
    val disabledPluginIds: Set<String>,
  )
}
