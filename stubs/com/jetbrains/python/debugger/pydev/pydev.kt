// Stand-in for the Python plug-in's pydev protocol types: only what this project calls.
package com.jetbrains.python.debugger.pydev

import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor

interface ProcessDebugger {
  enum class GROUP_TYPE { DEFAULT, SPECIAL, RETURN }
}

interface PyDebugCallback<T> {
  fun ok(value: T)
  fun error(exception: PyDebuggerException)
}

object ProtocolParser {
  /** Array views come from the Python plug-in's data viewer, which is not here. */
  @JvmStatic
  fun parseArrayValues(text: String, frameAccessor: PyFrameAccessor): ArrayChunk = throw PyDebuggerException("Array views are not available here")
}
