// Stand-in for the IDE platform's debug executor: only what this project calls.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultDebugExecutor : Executor {
  override val id: String get() = EXECUTOR_ID

  companion object {
    const val EXECUTOR_ID: String = "Debug"
    private val instance = DefaultDebugExecutor()

    @JvmStatic
    fun getDebugExecutorInstance(): Executor = instance
  }
}
