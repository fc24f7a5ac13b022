package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType

/** Stops a debugged cell on its uncaught exceptions. */
class JupyterExceptionBreakpointType : XBreakpointType<XBreakpoint<Any?>, Any?>("jupyter-exception")
