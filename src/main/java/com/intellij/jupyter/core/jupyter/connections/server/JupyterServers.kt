/*
 * Keeps an application-wide cache of Jupyter servers keyed by SDK and config id, creating them on
 * demand and disposing them when their connection settings are removed or updated. Notebook-based
 * lookups first resolve the file's config, or the default one, through the connection settings
 * manager, then ask it for the key or connection parameters. The map is never mutated: each change
 * swaps in a new map under the lock. So the lock-free "snapshot" reads see whichever map was last
 * published. Removal detaches entries under the lock and disposes them after releasing it.
 */
package com.intellij.jupyter.core.jupyter.connections.server

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jetbrains.annotations.VisibleForTesting

@Service(Service.Level.APP)
class JupyterServers : Disposable {
  companion object {
    val instance: JupyterServers
      get() = service()
  }

  private val syncObj = Object()

  /**
   * Volatile so that the lock-free snapshot getters see the most recently published map.
   */
  @Volatile
  private var servers: Map<JupyterServerKey, JupyterServer> = emptyMap()

  val handler = object : JupyterConnectionSettingsListener {
    override fun connectionRemoved(config: JupyterServerConfig) {
            removeServer(config)
    }

    // Only the old config's servers are dropped; a server for the new config is created lazily by
    // the next getOrCreateServer call.
    override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
            removeServer(old)
    }
  }

  init {
    // Connecting with this as parent ends the subscription when the service is disposed.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(JupyterConnectionSettingsListener.JUPYTER_CONFIGS_TOPIC, handler)
  }

  /**
   * Only clears the map; created servers were registered as Disposer children of this service.
   */
  override fun dispose(): Unit = synchronized(syncObj) {
    servers = emptyMap()
  }

  fun getCachedServer(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterServer? = synchronized(syncObj) {
    getServerKey(project, notebookFile)?.let { key ->
      servers[key]
    }
  }

  suspend fun getOrCreateServer(project: Project, notebookFile: BackedNotebookVirtualFile): JupyterServer? {
    return getOrCreateServer(getConnectionParameters(project, notebookFile) ?: return null)
  }

  fun getCachedServer(serverKey: JupyterServerKey): JupyterServer? = synchronized(syncObj) {
    servers[serverKey]
  }

  /**
   * Reads without the lock, so a server being inserted concurrently may not be visible yet.
   */
  fun getSnapshotServer(connectionParameters: JupyterConnectionParameters): JupyterServer? {
    return servers[connectionParameters.serverKey]
  }

  fun getSnapshotServer(project: Project,
                        notebookVirtualFile: BackedNotebookVirtualFile): JupyterServer? {
    val serverKey = getServerKey(project, notebookVirtualFile) ?: return null
    return servers[serverKey]
  }

  fun getSnapshotServer(authority: String): JupyterServer? {
    // If several servers share an authority, the first in map iteration order wins; servers with a
    // null config never match.
    return servers.entries.firstOrNull { (it.value.config?.authority == authority) }?.value
  }

  fun getSnapshotServer(jupyterServerKey: JupyterServerKey): JupyterServer? {
    return servers[jupyterServerKey]
  }

  fun getCachedServer(connectionParameters: JupyterConnectionParameters): JupyterServer? {
    // Builds the same key as the serverKey extension, then takes the locked lookup.
    return getCachedServer(JupyterServerKey(connectionParameters.sdk, connectionParameters.configId))
  }

  fun getCachedServer(authority: String): JupyterServer? = synchronized(syncObj) {
    servers.values.firstOrNull { it.config?.authority == authority }
  }

  fun getOrCreateServer(connectionParameters: JupyterConnectionParameters): JupyterServer {
    return synchronized(syncObj) {
            // Lookup and insert share one lock, so two concurrent callers with the same SDK and
            // config id get the same server instance.
            servers[connectionParameters.serverKey] ?: run {
                  val server = JupyterServersFactory.create(connectionParameters)
                  Disposer.register(this, server)
                  servers = servers + (connectionParameters.serverKey to server)
                  server
            }
    }
  }

  @VisibleForTesting
  fun reset() {
    // The map is emptied under the lock, but servers are disposed after it is released, so dispose
    // work never runs while holding the lock.
    val removeServers = synchronized(syncObj) {
            val removeServers = servers.toList()
            servers = emptyMap()
            removeServers
    }
    removeServers.forEach { Disposer.dispose(it.second) }
  }

  private fun removeServer(config: JupyterServerConfig) {
    val forRemove = synchronized(syncObj) {
      // Matches on config id alone: a config used with two different SDKs has two keys, and both
      // servers are removed.
      val forRemove = servers.filter { it.key.configId == config.id }
      servers = servers - forRemove.keys
      forRemove
    }
    forRemove.forEach { Disposer.dispose(it.value) }
  }

  private fun getServerKey(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterServerKey? {
    val settings = JupyterConnectionSettingsManager.getInstance()
      .getConfigForVirtualFileOrDefault(notebookVirtualFile, project)
    return settings.getServerKey(project, notebookVirtualFile)
  }

  private suspend fun getConnectionParameters(project: Project,
                                              notebookVirtualFile: BackedNotebookVirtualFile): JupyterConnectionParameters? {
    return JupyterConnectionSettingsManager.getInstance()
      .getConfigForVirtualFileOrDefault(notebookVirtualFile, project)
      .getConnectionParameters(project, notebookVirtualFile)
  }
}

/**
 * Same SDK and config id map to one key, so such parameters share a cached server.
 */
val JupyterConnectionParameters.serverKey: JupyterServerKey
  get() = JupyterServerKey(sdk, configId)
