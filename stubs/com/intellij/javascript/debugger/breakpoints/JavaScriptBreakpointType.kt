// Stand-in for the JavaScript debugger's line breakpoint type: only what this project calls.
package com.intellij.javascript.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class JavaScriptBreakpointType : XLineBreakpointType<XBreakpointProperties>("javascript")
