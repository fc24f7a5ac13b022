// Stand-in for the IDE platform's breakpoints: only what this project calls. The manager keeps the
// breakpoints and tells the running sessions of each change.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.CopyOnWriteArrayList

abstract class XBreakpointType<B : XBreakpoint<P>, P>(val id: String)

abstract class XLineBreakpointType<P>(id: String) : XBreakpointType<XLineBreakpoint<P>, P>(id)

class XExpression(val expression: String)

interface XBreakpoint<P> {
  val type: XBreakpointType<*, *>
}

interface XLineBreakpoint<P> : XBreakpoint<P> {
  val sourcePosition: XSourcePosition?
  val conditionExpression: XExpression?

  /** Zero-based. */
  val line: Int get() = sourcePosition?.line ?: -1
  val fileUrl: String get() = sourcePosition?.file?.url.orEmpty()
  val condition: String? get() = conditionExpression?.expression

  companion object {
    @JvmField
    val EMPTY_ARRAY: Array<XLineBreakpoint<*>> = arrayOf()
  }
}

abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<out XBreakpointType<*, *>>) {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}

interface XBreakpointListener {
  fun breakpointAdded(breakpoint: XBreakpoint<*>)
  fun breakpointRemoved(breakpoint: XBreakpoint<*>)
}

/**
 * A plain class here whose lists callers use directly; the platform's manager is an interface that
 * adds listeners through addBreakpointListener and makes line breakpoints from a file URL and
 * properties.
 */
class XBreakpointManager {
  val allBreakpoints: MutableList<XBreakpoint<*>> = CopyOnWriteArrayList()
  val listeners: MutableList<XBreakpointListener> = CopyOnWriteArrayList()

  /** A breakpoint on the zero-based [line] of [file]. */
  fun <P> addLineBreakpoint(type: XLineBreakpointType<P>, file: VirtualFile, line: Int, condition: String? = null): XLineBreakpoint<P> {
    val position = object : XSourcePosition {
      override val file = file
      override val line = line
    }
    val breakpoint = object : XLineBreakpoint<P> {
      override val type = type
      override val sourcePosition = position
      override val conditionExpression = condition?.let { XExpression(it) }
    }
    allBreakpoints.add(breakpoint)
    listeners.forEach { it.breakpointAdded(breakpoint) }
    return breakpoint
  }

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (allBreakpoints.remove(breakpoint)) listeners.forEach { it.breakpointRemoved(breakpoint) }
  }
}
