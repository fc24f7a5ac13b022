package com.intellij.jupyter.py.environment.frame

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyStackFrame
import com.jetbrains.python.debugger.PyStackFrameInfo

/**
 * The frame of a notebook kernel's variables under the debugpy backend: the kernel's globals, as
 * the frame accessor reads them.
 */
class JupyterRuntimeStackFrame(project: Project, frameAccessor: PyFrameAccessor, frameInfo: PyStackFrameInfo, position: XSourcePosition?) :
  PyStackFrame(project, frameAccessor, frameInfo, position)
