// Stand-in for the IDE platform's run configuration types: only what this project calls.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import javax.swing.Icon

fun interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}

interface ConfigurationType {
  fun getDisplayName(): String
  fun getConfigurationTypeDescription(): String
  fun getId(): String
  fun getIcon(): Icon
  fun getConfigurationFactories(): Array<ConfigurationFactory>
}

abstract class ConfigurationFactory(open val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

class LogFileOptions(val name: String, val pathPattern: String, val isEnabled: Boolean, val isSkipContent: Boolean, val isShowAll: Boolean)

/** A run configuration that wraps another one (an IDE feature's wrapper). */
interface WrappingRunConfiguration<T : RunConfiguration> {
  val peer: T
}
