package com.intellij.python.dap

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/** A line breakpoint type whose breakpoints the debug process hands to debugpy (`breakpointType` in plugin.xml). */
class PyDapBreakpointHandlerFactory {
  @JvmField
  var breakpointType: String = ""

  @Suppress("UNCHECKED_CAST")
  val breakpointTypeClass: Class<out XLineBreakpointType<*>>
    get() = Class.forName(breakpointType, true, javaClass.classLoader) as Class<out XLineBreakpointType<*>>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<PyDapBreakpointHandlerFactory> = ExtensionPointName("com.intellij.python.dap.breakpointHandlerFactory")
  }
}
