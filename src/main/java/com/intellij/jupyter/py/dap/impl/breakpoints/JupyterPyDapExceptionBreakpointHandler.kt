package com.intellij.jupyter.py.dap.impl.breakpoints

import com.intellij.platform.dap.DapDebugSession
import com.intellij.python.dap.PythonDapExceptionBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType

/** Stops a debugged cell on uncaught exceptions while a notebook exception breakpoint is enabled. */
internal class JupyterPyDapExceptionBreakpointHandler(type: Class<out XBreakpointType<*, *>>, dapSession: DapDebugSession) :
  PythonDapExceptionBreakpointHandler(dapSession, type)
