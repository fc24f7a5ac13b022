/*
 * Connects a Python debug adapter to a notebook editor. Extension helpers on CommandScope send DAP
 * scopes and variables requests and convert the replies. A stack frame subclass uses these helpers
 * to list its variables and to place its position in the notebook. When children are requested,
 * computeChildren submits one command that fetches the frame's scopes, takes only the first, and
 * then fetches that scope's variables. getSourcePosition moves frames whose file is the notebook
 * onto the lines of the cell that is currently executing.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.py.dap.impl.breakpoints.JupyterPyDapBreakpointHandler
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.CommandScope
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.ValueKind
import com.intellij.platform.dap.VariableFilter
import com.intellij.python.dap.xdebugger.AbstractPythonDapPresentationFactory
import com.intellij.python.dap.xdebugger.DebugpyGroupNamesScheme
import com.intellij.python.dap.xdebugger.PythonDapStackFrame
import com.intellij.util.io.await
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XCompositeNode
import org.eclipse.lsp4j.debug.Scope
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesArgumentsFilter

/**
 * Fetches the scopes of [frameId] from the DAP server.
 */
internal suspend fun CommandScope.fetchFreshScopes(frameId: Int): List<Scope> {
  // await suspends until the server replies, and the scopes array in the reply is turned into a
  // list.
  val response = server.scopes(ScopesArguments().apply {
    this.frameId = frameId
  }).await()
  return response.scopes.toList()
}

/**
 * Fetches the variables of [variablesReference] from the DAP server.
 * Maps [VariableFilter] to [VariablesArgumentsFilter].
 */
internal suspend fun CommandScope.fetchFreshVariables(
  variablesReference: Int,
  start: Int? = null,
  count: Int? = null,
  filter: VariableFilter? = null,
): List<DapVariable> {
  // A null filter sends no filter, so the server may return both indexed and named children.
  val lspFilter = when (filter) {
    VariableFilter.Indexed -> VariablesArgumentsFilter.INDEXED
    VariableFilter.Named -> VariablesArgumentsFilter.NAMED
    null -> null
  }
  val response = server.variables(VariablesArguments().apply {
    this.variablesReference = variablesReference
    // A null start and count send no paging limits.
    this.start = start
    this.count = count
    this.filter = lspFilter
  }).await()
  // Each variable in the reply is wrapped by JupyterFreshDapVariable.create.
  return response.variables.map { JupyterFreshDapVariable.create(it) }
}

/**
 * Maps a variable presentation kind string to a [ValueKind].
 */
internal fun String?.toValueKind(): ValueKind? = when (this) {
  // A null kind gives null, and any string not matched below is kept as ValueKind.Other with its
  // raw text.
  null -> null
  "property" -> ValueKind.Property
  "method" -> ValueKind.Method
  "class" -> ValueKind.Class
  "interface" -> ValueKind.Interface
  "event" -> ValueKind.Event
  else -> ValueKind.Other(this)
}

/**
 * A frame of a debugged cell. Its variables are fetched afresh each time they are shown; a frame in
 * the executed cell's code (which resolves to the notebook) stands on that cell's lines in the
 * notebook.
 */
internal class JupyterPyDapStackFrame(
  factory: AbstractPythonDapPresentationFactory,
  private val commandProcessor: DapCommandProcessor,
  thread: DapThread,
  private val dapFrame: DapStackFrame,
  private val notebookFile: VirtualFile,
  private val breakpointHandler: JupyterPyDapBreakpointHandler,
  private val currentlyExecutingCell: NotebookIntervalPointer,
  namingScheme: DebugpyGroupNamesScheme,
) : PythonDapStackFrame(factory, commandProcessor, thread, dapFrame, namingScheme) {
  override fun getSourcePosition(): XSourcePosition? {
    // Frames in any other file keep the parent's position unchanged.
    if (dapFrame.file != notebookFile) return super.getSourcePosition()
    // If the pointer no longer resolves to a cell, the frame has no position.
    val cell = currentlyExecutingCell.get() ?: return null
    return object : XSourcePosition {
      override val file = notebookFile
      override val line = cell.firstContentLine + dapFrame.line - 1
    }
  }

  override fun computeChildren(node: XCompositeNode) {
    // submitCommand supplies the CommandScope whose server the fetch helpers use.
    commandProcessor.submitCommand {
      // If the server returns no scopes, an empty list is still passed to addVariables.
      val scope = fetchFreshScopes(dapFrame.id).firstOrNull()
      addVariables(scope?.let { fetchFreshVariables(it.variablesReference) }.orEmpty(), node)
    }
  }
}
