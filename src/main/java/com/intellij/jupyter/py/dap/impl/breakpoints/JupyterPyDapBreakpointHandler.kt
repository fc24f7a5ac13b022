package com.intellij.jupyter.py.dap.impl.breakpoints

import com.intellij.jupyter.py.dap.impl.JupyterPyDapDebugProcess
import com.intellij.jupyter.py.dap.impl.cells.JupyterPyDapVirtualFileResolver
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint

/**
 * Sends line breakpoints to the kernel's adapter. A breakpoint in the notebook goes to the file of
 * the executed cell that holds its line, at its line within the cell; one in a Python file goes to
 * that file.
 */
class JupyterPyDapBreakpointHandler internal constructor(
  breakpointTypeClass: Class<out XLineBreakpointType<*>>,
  private val process: JupyterPyDapDebugProcess,
  private val fileResolver: JupyterPyDapVirtualFileResolver,
) : XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {
  private val breakpoints = CopyOnWriteArraySet<XLineBreakpoint<*>>()
  /** Files that were given breakpoints: they get their (maybe empty) list again on each change. */
  private val sentPaths = ConcurrentHashMap.newKeySet<String>()

  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    breakpoints += breakpoint
    send()
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    breakpoints -= breakpoint
    send()
  }

  /** Writes the executed cells' code to their files and sends the breakpoints in them. */
  fun dumpAll() {
    fileResolver.cellStore.dumpAll()
    send()
  }

  private fun send() = process.dapDebugSession.commandProcessor.submitCommand {
    val byPath = breakpoints.mapNotNull(::target).groupBy({ it.first }, { it.second })
    for (path in sentPaths + byPath.keys) {
      server.setBreakpoints(SetBreakpointsArguments().apply {
        source = Source().apply { this.path = path }
        this.breakpoints = byPath[path].orEmpty().toTypedArray()
      }).await()
    }
    sentPaths += byPath.keys
  }

  /** The file and the one-based line that the breakpoint stands for; null outside the executed cells. */
  private fun target(breakpoint: XLineBreakpoint<*>): Pair<String, SourceBreakpoint>? {
    val position = breakpoint.sourcePosition ?: return null
    fun sourceBreakpoint(line: Int) = SourceBreakpoint().apply { this.line = line; condition = breakpoint.condition }
    if (position.file != fileResolver.notebookFile.file) return position.file.path to sourceBreakpoint(position.line + 1)
    for ((cell, path) in fileResolver.cellStore.executedCells()) {
      val interval = cell.get() ?: continue
      if (position.line in interval.contentLines) return path.toString() to sourceBreakpoint(position.line - interval.firstContentLine + 1)
    }
    return null
  }
}
