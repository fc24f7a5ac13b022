/*
 * Loads an expression's full value on demand by queuing an evaluation on the DAP command processor
 * and reporting the outcome to the viewer's callback.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.xdebugger.frame.XFullValueEvaluator

/**
 * Performs deferred evaluation of an expression for display in the full-value viewer.
 */
internal class PyDapFullValueEvaluator(
  private val commandProcessor: DapCommandProcessor,
  private val evaluator: PythonDapEvaluator,
  private val expression: String,
) : XFullValueEvaluator() {

  override fun startEvaluation(callback: XFullValueEvaluationCallback) {
    commandProcessor.submitCommand {
      // Evaluated inside the submitted command with the evaluator as receiver, passing "variables"
      // as the evaluation context.
      val result = with(evaluator) { evaluateInCurrentCommand(expression, "variables") }
      when (result) {
        is DapEvaluationResult.Success -> callback.evaluated(result.variable.value)
        is DapEvaluationResult.Error -> callback.errorOccurred(result.errorMessage)
      }
    }
  }
}
