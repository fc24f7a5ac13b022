// Part of the stand-in host: an open project. Its base path is the directory it was opened from;
// its content root is where its sources are.
package com.intellij.openapi.project.impl

import com.intellij.idea.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * The platform's project has no contentRoot; guessProjectDir reads it here ahead of the base path.
 */
class ProjectImpl(private val storeDir: Path, private val name: String, val contentRoot: Path?) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ComponentManagerImpl), Project {
  override val level: Service.Level get() = Service.Level.PROJECT
  @Volatile
  var opened: Boolean = false
  @Volatile
  var initialized: Boolean = false

  init {
    registerPluginXml(PluginXml.get())
  }

  override fun getName(): String = name

  override fun getBasePath(): String = storeDir.toString()

  override fun getProjectFilePath(): String = storeDir.resolve(".idea/misc.xml").toString()

  override fun getLocationHash(): String = name + Integer.toHexString(storeDir.toString().hashCode())

  override fun isOpen(): Boolean = opened && !isDisposed

  override fun isInitialized(): Boolean = initialized && !isDisposed

  override fun isDefault(): Boolean = false

  override fun toString(): String = "Project(name=$name, containerState=${if (isDisposed) "DISPOSED" else "ACTIVE"})"
}
