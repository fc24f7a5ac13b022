package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ProgramRunner
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.helpers.JupyterPyHelperProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.jetbrains.python.statistics.InterpreterTarget
import com.jetbrains.python.statistics.getExecutionType

/**
 * What a cell's debug run works on: the notebook and the cell to run. The notebook's kernel runs the
 * cell, so the state starts no process.
 */
class JupyterPyDapDebugRunState(val project: Project, val notebookVirtualFile: BackedNotebookVirtualFile, val cellPointer: NotebookIntervalPointer) :
  RunProfileState {
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? = null
}

/** Whether the notebook's kernel runs elsewhere: its Python SDK is not on this machine. */
internal fun isRemoteNotebook(state: JupyterPyDapDebugRunState): Boolean =
  JupyterPyHelperProvider.getSdk(state.notebookVirtualFile, state.project)?.let { getExecutionType(it) != InterpreterTarget.LOCAL } ?: false
