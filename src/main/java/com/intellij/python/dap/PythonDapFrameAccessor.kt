/*
 * Adapts the PyFrameAccessor interface to a DAP debug session, so the Python debugger's
 * evaluation, variable tree, value editing, array, table and source-navigation features can work
 * against a DAP-based process. Many calls are synchronous: they hand work to an XDebuggerEvaluator
 * callback or to the DAP session's command processor, then block the calling thread until a result
 * or error arrives. Evaluation prefers the selected stack frame's evaluator and falls back to the
 * debug process's evaluator. Failures reach callers as PyDebuggerException.
 */
package com.intellij.python.dap

import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.submitCommandAndJoin
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.python.dap.xdebugger.PyDebugValueDapAdapter
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.python.dap.xdebugger.PythonDapEvaluator
import com.intellij.python.dap.xdebugger.PythonDapValue
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyReferrersLoader
import com.jetbrains.python.debugger.PySourcePositionResolver
import com.jetbrains.python.debugger.containerview.PyDataView
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import com.jetbrains.python.debugger.pydev.ProtocolParser
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * dapDebugSession supplies the command processor for variable, array and table requests. session
 * supplies the current frame and project. debugProcess supplies the fallback evaluator and is
 * passed to the array parser.
 */
internal class PythonDapFrameAccessor(
  private val dapDebugSession: DapDebugSession,
  private val session: XDebugSession,
  private val debugProcess: PythonDapDebugProcess,
) : PyFrameAccessor {

  /**
   * Turns callback-based evaluation into a blocking call. The callback completes a deferred, and
   * runBlocking waits on it; errorOccurred completes it exceptionally, so await rethrows the
   * PyDebuggerException to the caller.
   */
  private fun evaluate(evaluator: XDebuggerEvaluator?, expression: String?): PyDebugValue {
    if (expression == null) throw PyDebuggerException("Expression is not defined")
    val resultVar = CompletableDeferred<XValue>()
    val callback = object : XDebuggerEvaluator.XEvaluationCallback {
      override fun evaluated(result: XValue) {
        resultVar.complete(result)
      }

      override fun errorOccurred(errorMessage: String) {
        resultVar.completeExceptionally(PyDebuggerException(errorMessage))
      }
    }
    if (evaluator != null) {
      // No source position is passed, so the expression is evaluated without a position.
      evaluator.evaluate(expression, callback, null)
      // The result is read as a PythonDapValue and converted, then wrapped in a PyDebugValue named
      // after the expression.
      val value = runBlocking { resultVar.await() } as PythonDapValue
      return PyDebugValue(value.toPyDebugValue(), expression)
    }
    else {
      throw PyDebuggerException("Failed to evaluate expression: evaluator is null")
    }
  }

  /**
   * A doTrunc of false takes the untruncated "variables" context path. A doTrunc of true uses the
   * process-level evaluator directly.
   */
  override fun evaluate(expression: String?, execute: Boolean, doTrunc: Boolean): PyDebugValue =
    if (!doTrunc) evaluateUntruncated(expression)
    else evaluate(debugProcess.evaluator, expression)

  /**
   * Evaluates the expression in the "variables" context of the Python DAP evaluator,
   * falling back to the regular evaluation when no such evaluator is available.
   */
  private fun evaluateUntruncated(expression: String?): PyDebugValue {
    if (expression == null) throw PyDebuggerException("Expression is not defined")
    // The selected frame's evaluator is tried first so that names resolve in that frame's scope.
    val evaluator: XDebuggerEvaluator? = session.currentStackFrame?.evaluator ?: debugProcess.evaluator
    val pyEvaluator = evaluator as? PythonDapEvaluator
    // Without a PythonDapEvaluator, this falls back to the ordinary evaluation path rather than
    // failing.
    if (pyEvaluator == null) return evaluate(debugProcess.evaluator, expression)

    val result = runBlocking {
      pyEvaluator.evaluate(
        expression,
        "variables",
        customExpression = expression,
      )
    }

    return when (result) {
      is DapEvaluationResult.Success -> {
        // The value is built from the raw result's type and value text. Passing this accessor
        // means later loads for the value come back here.
        PyDebugValue(
          expression,
          result.variable.type,
          null,
          result.variable.value,
          false,
          null,
          false,
          false,
          false,
          null,
          this,
        )
      }
      is DapEvaluationResult.Error -> throw PyDebuggerException(result.errorMessage)
    }
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    // An explicit frame wins over the current frame. With neither, the result is null.
    val effectiveFrame = frame ?: session.currentStackFrame ?: return null

    // The frame's children are exposed through a single group that delegates to the frame
    if (effectiveFrame is DefaultDapXStackFrame) {
      val children = XValueChildrenList()
      // The single "Variables" group computes nothing itself. When expanded, it forwards the node
      // to the DAP frame, so children load lazily.
      val proxyGroup = object : XValueGroup("Variables") {
        override fun computeChildren(node: XCompositeNode) {
          effectiveFrame.computeChildren(node)
        }
      }
      children.addTopGroup(proxyGroup)
      return children
    }
    // Frames that are not DefaultDapXStackFrame yield null.
    return null
  }

  override fun loadVariable(value: PyDebugValue): XValueChildrenList? {
    // Only adapters wrapping a DapStructuredVariable have children to load; anything else returns
    // null.
    val dapAdapter = value as? PyDebugValueDapAdapter ?: return null
    val structuredVar = dapAdapter.dapVariable.variable as? DapStructuredVariable ?: return null

    val children = XValueChildrenList()
    val done = CompletableDeferred<Unit>()

    // Loading runs inside the command processor, while this thread waits on done below.
    dapDebugSession.commandProcessor.submitCommand {
      try {
        // Loads the named and indexed children from index 0, adding each batch as it arrives.
        structuredVar.loadVariables(this, null, 0).collect { batch ->
          batch.variables.forEach { v ->
            val dapValue = dapAdapter.factory.createValue(dapDebugSession.commandProcessor, v) as PythonDapValue
            // Each child is wrapped with this accessor, so expanding it calls loadVariable again.
            children.add(
              PyDebugValueDapAdapter(
                dapAdapter.factory,
                dapValue.icon,
                this@PythonDapFrameAccessor,
                dapValue,
                dapValue.name,
              )
            )
          }
        }
      }
      finally {
        // Completing in finally releases the waiting thread even if loading throws. The caller
        // then receives the children gathered up to that point.
        done.complete(Unit)
      }
    }

    runBlocking { done.await() }
    return children
  }

  override fun loadSpecialVariables(groupType: ProcessDebugger.GROUP_TYPE): XValueChildrenList {
    throw PyDebuggerException("Special variables are not implemented for Python DAP yet")
  }

  override fun changeVariable(variable: PyDebugValue, expression: String) {
    val dapAdapter = variable as? PyDebugValueDapAdapter
    val dapVar = dapAdapter?.dapVariable
    // The DAP variable's evaluation expression is preferred over the PyDebugValue's own.
    val path = dapVar?.evaluationExpression ?: variable.evaluationExpression

    // For example, path "obj.x" and expression "5" produce "obj.x = 5", which is sent with the
    // "repl" context.
    val assign = path + " = " + (expression)

    val evaluator: XDebuggerEvaluator? = session.currentStackFrame?.evaluator ?: debugProcess.evaluator
    val pyEvaluator = evaluator as? PythonDapEvaluator ?: throw PyDebuggerException("No Python DAP evaluator available")

    runBlocking {
      val result = pyEvaluator.evaluate(assign, "repl")
      // An error result is rethrown with the variable path attached. A success result is not
      // inspected.
      if (result is DapEvaluationResult.Error) {
        throw PyDebuggerException("Failed to change variable '$path': ${result.errorMessage}")
      }
    }
  }

  /**
   * Referrer lookup is not offered, so this returns null.
   */
  override fun getReferrersLoader(): PyReferrersLoader? = null

  override fun getArrayItems(
    variable: PyDebugValue,
    rowOffset: Int, colOffset: Int, rows: Int, cols: Int,
    format: String,
  ): ArrayChunk {
    val response = runBlocking {
      // Blocks until the command processor finishes the array request. The raw result text is then
      // parsed into an ArrayChunk.
      dapDebugSession.commandProcessor.submitCommandAndJoin {
        getArrayItemsResult(rowOffset, colOffset, rows, cols, format, variable)
      }
    }

    return ProtocolParser.parseArrayValues(response.result, debugProcess)
  }

  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? {
    // Source lookup needs a current frame and returns null without one.
    val frame = session.getCurrentStackFrame() ?: return null
    return PySourcePositionResolver(frame, session.project).getSourcePositionForName(name, parentType)
  }

  override fun getSourcePositionForType(type: String): XSourcePosition? {
    val frame = session.currentStackFrame ?: return null
    return PySourcePositionResolver(frame, session.project).getSourcePositionForType(type)
  }

  override fun showNumericContainer(value: PyDebugValue) {
    PyDataView.getInstance(session.getProject()).show(value)
  }

  override fun execTableCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String {
    // runBlockingCancellable lets the wait be cancelled through the progress framework, unlike the
    // runBlocking calls above.
    val response = runBlockingCancellable {
      dapDebugSession.commandProcessor.submitCommandAndJoin {
        execTableCommandResult(tableCommandParameters, command, commandType)
      }
    }
    return response.result
  }

  override fun execTableImageCommand(command: String, commandType: TableCommandType, tableCommandParameters: TableCommandParameters?): String {
    val response = runBlockingCancellable {
      dapDebugSession.commandProcessor.submitCommandAndJoin {
        // The frame is read inside the submitted command. Its thread and frame ids address the
        // image request, and a non-DAP frame aborts with an exception.
        val frame = session.currentStackFrame as? DefaultDapXStackFrame
                    ?: throw PyDebuggerException("No current Python frame")
        val threadId = frame.frame.thread.id
        val frameId = frame.frame.id

        // Parameters are converted to a wire map, and null parameters are sent as null.
        val paramsJson = tableCommandParameters?.toWireMap()
        getTableImage(threadId, frameId, command, commandType.name, paramsJson)
      }
    }

    return response.result
  }
}
