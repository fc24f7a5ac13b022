/*
 * Builds the notebook debugger's presentation objects on top of the Python DAP base factory.
 * Suspend contexts show just the first thread, and each stack frame becomes a
 * JupyterPyDapStackFrame bound to the notebook file, breakpoint handler and the pointer to the
 * executing cell.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.py.dap.impl.breakpoints.JupyterPyDapBreakpointHandler
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.xdebugger.DapXSuspendContext
import com.intellij.platform.dap.xdebugger.DefaultDapXSuspendContext
import com.intellij.python.dap.xdebugger.AbstractPythonDapPresentationFactory
import com.intellij.python.dap.xdebugger.DebugpyEdition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.python.debugger.PyFrameAccessor
import kotlinx.coroutines.flow.StateFlow

/**
 * Project, edition flow, frame accessor and evaluator provider go to the base class; the other
 * three are kept for frame creation.
 */
class JupyterPyDapPresentationFactory(project: Project,
                                      debugpyEdition: StateFlow<DebugpyEdition>,
                                      frameAccessor: PyFrameAccessor,
                                      evaluatorProvider: () -> XDebuggerEvaluator,
                                      private val notebookFile: VirtualFile,
                                      private val breakpointHandler: JupyterPyDapBreakpointHandler,
                                      private val currentlyExecutingCell: NotebookIntervalPointer,
) : AbstractPythonDapPresentationFactory(project, frameAccessor, debugpyEdition, evaluatorProvider) {
  override fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext {
    // activeThread is ignored: threads [A, B] give a context listing only A with A active, and an
    // empty list gives no threads and a null active thread.
    return DefaultDapXSuspendContext(this, commandProcessor, threads.firstOrNull()?.let(::listOf) ?: emptyList(), threads.firstOrNull())
  }

  override fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame {
    // The naming scheme comes from the base factory.
    return JupyterPyDapStackFrame(this, commandProcessor, thread, frame, notebookFile, breakpointHandler, currentlyExecutingCell, getNamingScheme())
  }
}
