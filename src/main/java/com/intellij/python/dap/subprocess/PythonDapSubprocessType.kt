/*
 * Configuration type for subprocess configurations. It holds the name and argument map that its
 * factory passes to each template configuration, offers exactly one factory and shows the Python
 * file icon.
 */
package com.intellij.python.dap.subprocess

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.python.dap.PythonDapBundle
import com.jetbrains.python.parser.icons.PythonParserIcons
import javax.swing.Icon

internal class PythonDapSubprocessType(val name: String?, args: Map<String, Any?>) : ConfigurationType {
  override fun getDisplayName(): String = PythonDapBundle.message("pythonDap.subprocess")
  override fun getConfigurationTypeDescription(): String = PythonDapBundle.message("pythonDap.subprocess")
  /**
   * Without a name the id is the fixed fallback, so every unnamed type shares one id.
   */
  override fun getId(): String = name ?: "PythonDapSubprocessConfiguration"

  override fun getConfigurationFactories(): Array<ConfigurationFactory> {
    return arrayOf(
      PythonDapSubprocessConfigurationFactory(
        this
      )
    )
  }

  override fun getIcon(): Icon = PythonParserIcons.PythonFile

  val args: Map<String, Any?> = args
}
