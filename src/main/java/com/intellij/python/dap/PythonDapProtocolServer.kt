/*
 * Extends the lsp4j debug server interface with debugpy's own requests and wraps them, along with
 * evaluate and completions, as suspend helpers on a DapCommandScope. Each helper builds the
 * request body, sends it through the session's server and awaits the returned CompletableFuture.
 * The custom helpers cast the session's server to this interface, so they fail with a
 * ClassCastException on a server of any other type.
 */
package com.intellij.python.dap

import com.google.gson.Gson
import com.intellij.platform.dap.DapCommandScope
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.tables.TableCommandParameters
import com.jetbrains.python.tables.TableCommandType
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.CompletionsResponse
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest

/** debugpy's requests beyond the Debug Adapter Protocol. */
internal interface PythonDapProtocolServer : IDebugProtocolServer {
  /**
   * With no explicit name, lsp4j uses the method name as the request name sent over the wire.
   */
  @JsonRequest
  fun setDebuggerProperty(args: SetDebuggerPropertyParams): CompletableFuture<Void?>

  @JsonRequest
  fun getArrayItems(args: Map<String, Any?>): CompletableFuture<PythonDapResult>

  @JsonRequest
  fun execTableCommand(args: Map<String, Any?>): CompletableFuture<PythonDapResult>

  @JsonRequest
  fun getTableImage(args: Map<String, Any?>): CompletableFuture<PythonDapResult>
}

/** The body of a custom request's response: the debugger's text. */
internal class PythonDapResult(val result: String = "")

/**
 * An unchecked cast: it relies on the session's server proxy having been created for this
 * interface.
 */
private val DapCommandScope.pythonServer: PythonDapProtocolServer get() = dapSession.server as PythonDapProtocolServer

internal suspend fun DapCommandScope.setDebuggerProperty(params: SetDebuggerPropertyParams) {
  pythonServer.setDebuggerProperty(params).await()
}

/**
 * The snake_case name is kept as it is; the suppression only silences the naming inspection.
 */
@Suppress("FunctionName")
internal suspend fun evaluate_expression(session: DapCommandScope, expression: String, context: String, frameId: Int?): EvaluateResponse =
  session.dapSession.server.evaluate(EvaluateArguments().also {
    it.expression = expression
    it.context = context
    // A null frameId leaves the frame out, so the adapter evaluates the expression in a global
    // scope.
    it.frameId = frameId
  }).await()

internal suspend fun completions(session: DapCommandScope, text: String, xDebugSession: XDebugSession, column: Int?): CompletionsResponse =
  session.dapSession.server.completions(CompletionsArguments().also {
    it.text = text
    // With no column given, the cursor is placed after the last character in 1-based columns; for
    // "os.pa" (length 5) that is column 6.
    it.column = column ?: (text.length + 1)
    // Null when there is no current frame or it is not a DefaultDapXStackFrame, leaving debugpy to
    // pick the scope.
    it.frameId = (xDebugSession.currentStackFrame as? DefaultDapXStackFrame)?.frame?.id
  }).await()

/**
 * The array is named by the variable's evaluation expression, so debugpy evaluates it again to
 * read the requested window of rows and columns.
 */
internal suspend fun DapCommandScope.getArrayItemsResult(
  rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String, variable: PyDebugValue,
): PythonDapResult = pythonServer.getArrayItems(mapOf(
  "expression" to variable.evaluationExpression, "rowOffset" to rowOffset, "colOffset" to colOffset,
  "rows" to rows, "cols" to cols, "format" to format,
)).await()

/**
 * The command type goes out as its enum name, and null parameters are sent as a null value.
 */
internal suspend fun DapCommandScope.execTableCommandResult(
  parameters: TableCommandParameters?, command: String, commandType: TableCommandType,
): PythonDapResult = pythonServer.execTableCommand(mapOf(
  "command" to command, "commandType" to commandType.name, "parameters" to parameters?.toWireMap(),
)).await()

/**
 * Unlike execTableCommandResult, this passes the parameters map through unchanged.
 */
internal suspend fun DapCommandScope.getTableImage(
  threadId: Int, frameId: Int, command: String, commandType: String, parameters: Map<String, Any?>?,
): PythonDapResult = pythonServer.getTableImage(mapOf(
  "threadId" to threadId, "frameId" to frameId, "command" to command, "commandType" to commandType, "parameters" to parameters,
)).await()

/** The parameters as the JSON object that the request carries. */
@Suppress("UNCHECKED_CAST")
internal fun TableCommandParameters.toWireMap(): Map<String, Any?> = Gson().let { it.fromJson(it.toJson(this), Map::class.java) as Map<String, Any?> }
