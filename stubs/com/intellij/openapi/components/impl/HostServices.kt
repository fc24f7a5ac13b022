// Part of the stand-in host: the services that the host itself supplies, by the name callers ask
// for, as the platform's own descriptors would register them. plugin.xml can override each.
package com.intellij.openapi.components.impl

import com.intellij.openapi.components.Service

object HostServices {
  private val application = mapOf(
    "com.intellij.openapi.fileTypes.FileTypeManager" to "com.intellij.openapi.fileTypes.impl.FileTypeManagerImpl",
    "com.intellij.openapi.actionSystem.ActionManager" to "com.intellij.openapi.actionSystem.impl.ActionManagerImpl",
    "com.intellij.openapi.project.ex.ProjectManagerEx" to "com.intellij.openapi.project.impl.ProjectManagerImpl",
    "com.intellij.openapi.project.ProjectManager" to "com.intellij.openapi.project.impl.ProjectManagerImpl",
    "com.intellij.ide.plugins.ProductLoadingStrategy" to "com.intellij.ide.plugins.StandInProductLoadingStrategy",
  )
  private val project = mapOf<String, String>()

  fun implementation(level: Service.Level, serviceName: String): String? =
    (if (level == Service.Level.APP) application else project)[serviceName]
}
