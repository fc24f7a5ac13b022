/*
 * Shows a Python stack frame's variables from debugpy, with an evaluator bound to the frame's id.
 * addVariables turns each variable into a value and puts the special-variables entry into a bottom
 * group. Return values are moved out into a separate return group, which is added after the
 * ordinary children.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.icons.AllIcons
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.PydevBundle
import com.jetbrains.python.debugger.pydev.ProcessDebugger

/** A Python frame: its special variables and return values go to groups of their own. */
open class PythonDapStackFrame(
  private val factory: AbstractPythonDapPresentationFactory,
  private val commandProcessor: DapCommandProcessor,
  thread: DapThread,
  frame: DapStackFrame,
  private val namingScheme: DebugpyGroupNamesScheme,
) : DefaultDapXStackFrame(factory, commandProcessor, thread, frame) {
  /**
   * Created on first use, then reused for every evaluation in this frame.
   */
  private val frameEvaluator by lazy { PythonDapEvaluator(factory, commandProcessor, frame.id) }

  override fun getEvaluator(): PythonDapEvaluator = frameEvaluator

  override fun addVariables(variables: List<DapVariable>, node: XCompositeNode) {
    val values = variables.map { factory.createValue(commandProcessor, it) }
    val (returnValues, others) = values.partition { it.isReturnValue }
    val children = XValueChildrenList()
    for (value in others) {
      // Matches by name against the scheme of the debugpy edition in use, for example "Special
      // Variables" for the bundled one.
      if (value.name == namingScheme.specialVariablesName) children.addBottomGroup(createSpecialVariableGroup(value)) else children.add(value)
    }
    // Marks the child list as last only when no return-value group is still to come.
    node.addChildren(children, returnValues.isEmpty())
    if (returnValues.isNotEmpty()) {
      createReturnGroup(PydevBundle.message("pydev.return.values.group.name"), AllIcons.Debugger.WatchLastReturnValue, node, returnValues,
                        ProcessDebugger.GROUP_TYPE.RETURN)
    }
  }
}
