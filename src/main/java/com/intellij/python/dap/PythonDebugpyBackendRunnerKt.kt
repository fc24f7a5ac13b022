/*
 * Copies an execution environment onto a different runner, carrying over the data context,
 * execution id, module path, callback and headless flag.
 */
@file:JvmName("PythonDebugpyBackendRunnerKt")

package com.intellij.python.dap

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner

internal fun ExecutionEnvironment.withBackendRunner(runner: ProgramRunner<*>): ExecutionEnvironment {
  @Suppress("DEPRECATION")
  val builder = ExecutionEnvironmentBuilder(this)
    .runner(runner)
    .dataContext(dataContext)
    .executionId(executionId)

  modulePath?.let { builder.modulePath(it) }

  // Passing the original callback lets it fire for the rebuilt environment.
  val environment = builder.build(callback)
  @Suppress("DEPRECATION")
  if (isHeadless) {
    environment.setHeadless()
  }
  return environment
}
