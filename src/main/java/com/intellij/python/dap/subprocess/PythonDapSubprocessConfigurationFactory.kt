/*
 * Creates subprocess configurations from the name and argument map held by its type; these
 * templates get no parent SDK.
 */
package com.intellij.python.dap.subprocess

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

internal class PythonDapSubprocessConfigurationFactory(
    override val type: PythonDapSubprocessType,
) : ConfigurationFactory(type) {
    override fun createTemplateConfiguration(project: Project): RunConfiguration {
        return PythonDapSubprocessConfiguration(project, type.args, type.name)
    }
}
