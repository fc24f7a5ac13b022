/*
 * Evaluates Python expressions through the debug adapter's evaluate request, scoped to a frame id,
 * or to no frame when that id is null. Both the platform's callback entry point and the suspending
 * one queue a command on the command processor. Inside that command, evaluateInCurrentCommand
 * sends the request and turns the reply into a success result or an error result.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapCommandScope
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.submitCommandAndJoin
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/** Evaluates Python expressions in a frame ([frameId]) or, without one, in the globals. */
class PythonDapEvaluator(
  private val factory: AbstractPythonDapPresentationFactory,
  private val commandProcessor: DapCommandProcessor,
  private val frameId: Int?,
) : XDebuggerEvaluator() {

  /**
   * Uses the watch context; the outcome reaches the callback from inside the queued command.
   */
  override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
    commandProcessor.submitCommand {
      when (val result = evaluateInCurrentCommand(expression, "watch")) {
        is DapEvaluationResult.Success -> callback.evaluated(factory.createValue(commandProcessor, result.variable))
        is DapEvaluationResult.Error -> callback.errorOccurred(result.errorMessage)
      }
    }
  }

  /**
   * Suspends until the queued command finishes, then returns its result.
   */
  suspend fun evaluate(expression: String, context: String?, customExpression: String? = null): DapEvaluationResult =
    commandProcessor.submitCommandAndJoin { evaluateInCurrentCommand(expression, context, customExpression) }

  /** Evaluates inside the command that is running; the value is named [customExpression] when given. */
  suspend fun DapCommandScope.evaluateInCurrentCommand(expression: String, context: String?, customExpression: String? = null): DapEvaluationResult {
    val arguments = EvaluateArguments().also {
      it.expression = expression
      it.context = context
      it.frameId = frameId
    }
    return try {
      // The custom name, or else the expression itself, is passed as both names of the resulting
      // variable.
      val name = customExpression ?: expression
      DapEvaluationResult.Success(dapSession.server.evaluate(arguments).await().asDapVariable(name, name))
    }
    catch (e: ResponseErrorException) {
      // An adapter error becomes an error result, using the expression as the message when the
      // exception has none.
      DapEvaluationResult.Error(e.message ?: expression)
    }
  }
}
