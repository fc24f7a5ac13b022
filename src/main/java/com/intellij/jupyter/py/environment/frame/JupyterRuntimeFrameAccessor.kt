/*
 * Lets the Python variables view read a notebook kernel's state without a debugger attached. Each
 * read or write it supports becomes Python code sent to the kernel at high priority, and the
 * printed output is parsed back into debug values. The describe prelude is prefixed to each
 * description call, so its helper functions are defined again in the kernel on every request.
 * Nested children, special variables, referrers, source positions and array chunks are not
 * available this way.
 */
package com.intellij.jupyter.py.environment.frame

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerBackend
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyReferrersLoader
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import kotlinx.coroutines.runBlocking

/**
 * Reads a notebook kernel's variables while no debugger runs: code run in the kernel describes the
 * user's globals, one a line (name, type, shape, element type and value, tab-separated). Blocking:
 * call it off the EDT.
 */
class JupyterRuntimeFrameAccessor private constructor(private val project: Project, private val notebookFile: BackedNotebookVirtualFile) : PyFrameAccessor {
  override fun getProject(): Project = project

  /**
   * Runs the prelude followed by _jb_describe_globals(). Each printed line becomes one child
   * value, whatever frame is passed.
   */
  override fun loadFrame(frame: XStackFrame?): XValueChildrenList = XValueChildrenList().apply { describe("_jb_describe_globals()").forEach(::add) }

  /**
   * With execute set, the code runs and its whole output comes back as one str value named by the
   * expression. Otherwise the expression is inserted twice, once quoted as the name and once
   * evaluated as the value, and single() fails unless exactly one line is printed.
   */
  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue =
    if (execute) runInKernel(expression).let { PyDebugValue(expression, "str", null, it, false, null, false, false, false, null, this) }
    else describe("_jb_describe('$expression', $expression)").single()

  /**
   * No children are loaded for a value.
   */
  override fun loadVariable(value: PyDebugValue): XValueChildrenList = XValueChildrenList.EMPTY

  override fun loadSpecialVariables(groupType: ProcessDebugger.GROUP_TYPE): XValueChildrenList = XValueChildrenList.EMPTY

  /**
   * Assigns by running `name = expression` in the kernel; any output is dropped.
   */
  override fun changeVariable(variable: PyDebugValue, expression: String) {
    runInKernel("${variable.name} = $expression")
  }

  override fun getReferrersLoader(): PyReferrersLoader? = null

  override fun getArrayItems(variable: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String): ArrayChunk =
    throw PyDebuggerException("Array views need the debugger")

  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? = null

  override fun getSourcePositionForType(type: String): XSourcePosition? = null

  /**
   * Each non-blank line is split on tabs into at most five fields, then padded with four empty
   * strings so that a short line still destructures. For example, `a\tndarray\t(2,
   * 3)\tfloat64\t[[...]]` gives shape "(2, 3)" and element type float64, while `x\tint\t\t\t5`
   * gives null for both.
   */
  private fun describe(call: String): List<PyDebugValue> = runInKernel(DESCRIBE + call).lines().filter { it.isNotBlank() }.map { line ->
    val (name, type, shape, elementType, value) = line.split('\t', limit = 5) + List(4) { "" }
    PyDebugValue(name, type, null, value, false, shape.ifEmpty { null }, false, false, false, null, this).apply {
      arrayElementType = elementType.ifEmpty { null }
    }
  }

  /**
   * Blocks the calling thread until the kernel answers. It throws a debugger exception if the
   * notebook has no execution manager, or with the failure's message if the submission fails.
   */
  private fun runInKernel(code: String): String = runBlocking {
    val manager = JupyterExecutionManager.getInstanceIfExists(project, notebookFile) ?: throw PyDebuggerException("The notebook has no kernel")
    manager.submitCodeAndWaitOutputText(code, JupyterTaskPriority.HIGH).getOrElse { throw PyDebuggerException(it.message) }
  }

  companion object {
    /**
     * _jb_describe flattens tabs and newlines in the repr and cuts it to 200 characters, so each
     * value stays on one line with five fields. _jb_describe_globals skips underscore names,
     * IPython's own names, and modules, functions, builtins and classes.
     */
    private val DESCRIBE = """
def _jb_describe(name, value):
    shape = getattr(value, 'shape', None)
    text = repr(value).replace('\t', ' ').replace('\n', ' ')[:200]
    print(name, type(value).__name__, '' if shape is None else str(tuple(shape)), getattr(value, 'dtype', ''), text, sep='\t')
def _jb_describe_globals():
    for name, value in list(globals().items()):
        if not name.startswith('_') and name not in ('In', 'Out', 'get_ipython', 'exit', 'quit') and \
                type(value).__name__ not in ('module', 'function', 'builtin_function_or_method', 'type'):
            _jb_describe(name, value)
""".trimStart()

    fun create(project: Project, notebookFile: BackedNotebookVirtualFile, variablesBackend: PyDebuggerBackend): PyFrameAccessor =
      JupyterRuntimeFrameAccessor(project, notebookFile)
  }
}
