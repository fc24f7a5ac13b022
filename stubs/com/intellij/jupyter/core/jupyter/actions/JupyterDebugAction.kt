// Stand-in for the notebook plug-in's "debug cell" action (JupyterDebugAction): it hands a Debug run
// of the selected code cell (here the first one: the launcher's editor has no selection) to the
// program runner that can run it, and waits for that run's debug session to end.
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JupyterDebugAction : AnAction("Debug Cell") {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.getData(CommonDataKeys.EDITOR) != null && e.getData(CommonDataKeys.VIRTUAL_FILE)?.let(BackedNotebookVirtualFile::of) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val cell = NotebookCellLines.get(editor).intervals.firstOrNull { it.type == CellType.CODE } ?: return
    val profile = JupyterCellRunProfile(BackedNotebookVirtualFile.of(e.getData(CommonDataKeys.VIRTUAL_FILE)!!)!!, NotebookIntervalPointerFactory.get(editor).create(cell))
    val executor = DefaultDebugExecutor.getDebugExecutorInstance()
    val runner = ProgramRunner.PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.canRun(executor.id, profile) }
                 ?: return println("[debug cell] no debugger for ${profile.name}")
    val environment = ExecutionEnvironment(executor, runner, profile, project)
    runner.execute(environment)
    val sessions = XDebuggerManager.getInstance(project).debugSessions.filter { it.executionEnvironment === environment }
    e.coroutineScope.launch { while (sessions.any { !it.isStopped }) delay(100) }
  }
}

/** A run of one cell of a notebook. */
class JupyterCellRunProfile(val notebookFile: BackedNotebookVirtualFile, val cellPointer: NotebookIntervalPointer) : RunProfile {
  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? = null

  override fun getName(): String = "${notebookFile.file.name}: cell ${(cellPointer.get()?.ordinal ?: -1) + 1}"
}
