// Stand-in for the IDE platform's run manager: only what this project calls. It holds the selected
// configuration only.
package com.intellij.execution.impl

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class RunManagerImpl : RunManager() {
  companion object {
    @JvmStatic
    fun getInstanceImpl(project: Project): RunManagerImpl = project.service()
  }
}

class RunnerAndConfigurationSettingsImpl(val manager: RunManagerImpl, override val configuration: RunConfiguration) : RunnerAndConfigurationSettings
