package com.intellij.python.dap.xdebugger

import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.jetbrains.python.debugger.PyFrameAccessor

/** The "View as ..." link of arrays and data frames: opens the value in the data view. */
internal class PyDapNumericContainerValueEvaluator(
  linkText: String,
  private val frameAccessor: PyFrameAccessor,
  private val expression: String,
) : XFullValueEvaluator(linkText) {
  override fun startEvaluation(callback: XFullValueEvaluationCallback) {
    frameAccessor.showNumericContainer(frameAccessor.evaluate(expression, false, false))
    callback.evaluated("")
  }
}
