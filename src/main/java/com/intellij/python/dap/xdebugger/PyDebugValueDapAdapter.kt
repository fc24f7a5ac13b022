/*
 * Presents a debugpy variable as a PyDebugValue, taking its name, types, value, shape and
 * return-value flag from the variable; structured variables count as containers.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.platform.dap.DapStructuredVariable
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyFrameAccessor
import javax.swing.Icon

/** A debugpy value in the form that the Python debugger's views and actions take. */
class PyDebugValueDapAdapter(
  val factory: AbstractPythonDapPresentationFactory,
  val icon: Icon?,
  frameAccessor: PyFrameAccessor,
  val dapVariable: PythonDapValue,
  name: String = dapVariable.name,
) : PyDebugValue(
  name, dapVariable.getType(), dapVariable.qualifiedType, dapVariable.variable.value, dapVariable.variable is DapStructuredVariable,
  dapVariable.shape, dapVariable.isReturnValue, false, false, null, frameAccessor,
) {
  /**
   * Falls back to the shown name when debugpy gives no evaluate expression.
   */
  override fun getEvaluationExpression(): String = dapVariable.evaluationExpression ?: name
}
