/*
 * Run state for the subprocess configuration. Its execute builds the result from a fresh
 * SimpleProcessHandler instead of launching a command line. It attaches a console to that handler
 * and adds the actions made for the console and handler.
 */
package com.intellij.python.dap.subprocess

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.jetbrains.python.run.PythonCommandLineState
import com.jetbrains.python.run.SimpleProcessHandler

internal class PythonDapSubprocessState(
    configuration: PythonDapSubprocessConfiguration,
    environment: ExecutionEnvironment,
) : PythonCommandLineState(configuration, environment) {

    override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
        val handler = SimpleProcessHandler()
        // The base-class helper creates the console and attaches it to the handler on the EDT.
        val console = createAndAttachConsoleInEDT(config.project, handler, executor)
        return DefaultExecutionResult(
            console,
            handler,
            *createActions(console, handler)
        )
    }
}
