/*
 * Concrete presentation factory whose only addition is building Python stack frames. Constructor
 * arguments go unchanged to the abstract base, which handles values, icons and the evaluator.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.python.debugger.PyFrameAccessor
import kotlinx.coroutines.flow.StateFlow

/**
 * Creates Python-specific [PythonDapStackFrame] instances.
 */
class PythonDapPresentationFactory(
  project: Project,
  frameAccessor: PyFrameAccessor,
  debugpyEdition: StateFlow<DebugpyEdition>,
  evaluatorProvider: () -> XDebuggerEvaluator,
) : AbstractPythonDapPresentationFactory(project, frameAccessor, debugpyEdition, evaluatorProvider) {

  override fun createStackFrame(
    commandProcessor: DapCommandProcessor,
    thread: DapThread,
    frame: DapStackFrame,
  ): XStackFrame {
    // The naming scheme is taken from the edition current when the frame is built and handed to
    // that frame.
    return PythonDapStackFrame(this, commandProcessor, thread, frame, getNamingScheme())
  }
}
