package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.jetbrains.python.sdk.pythonSdk
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * The modules that remote notebook files get for as long as the project is open, so that their
 * code has a module and the project's Python SDK. One module a remote file.
 */
@Service(Service.Level.PROJECT)
class JupyterRemoteEphemeralModuleManager(private val project: Project) {
  private val modules = ConcurrentHashMap<String, CompletableDeferred<Module>>()

  /** Suspends until [file]'s module is initialized; the first call for a file initializes it. */
  suspend fun ensureModuleInitialized(file: JupyterRemoteVirtualFile): Module {
    val created = CompletableDeferred<Module>()
    val module = modules.putIfAbsent(file.path, created) ?: created.also {
      it.complete(ModuleManager.getInstance(project).newModule("Remote: ${file.path}").apply {
        ModuleRootManager.getInstance(this).sdk = project.pythonSdk
      })
    }
    return module.await()
  }

  companion object {
    fun getInstance(project: Project): JupyterRemoteEphemeralModuleManager = project.service()
  }
}
