package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.helpers.JupyterPyHelperProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.jetbrains.python.statistics.InterpreterTarget
import com.jetbrains.python.statistics.getExecutionType

/** What a cell's debug run works on: the notebook and the cell to run. */
class JupyterPyDapDebugRunState(val project: Project, val notebookVirtualFile: BackedNotebookVirtualFile, val cellPointer: NotebookIntervalPointer)

/** Whether the notebook's kernel runs elsewhere: its Python SDK is not on this machine. */
internal fun isRemoteNotebook(state: JupyterPyDapDebugRunState): Boolean =
  JupyterPyHelperProvider.getSdk(state.notebookVirtualFile, state.project)?.let { getExecutionType(it) != InterpreterTarget.LOCAL } ?: false
