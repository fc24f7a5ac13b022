package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/** Line breakpoints in the code cells of Python notebooks. */
class JupyterLineBreakpointType : XLineBreakpointType<Any?>("jupyter-line")
