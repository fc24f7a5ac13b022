package com.intellij.python.dap.xdebugger

import com.intellij.icons.AllIcons
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.impl.model.DapVariableBase
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.jetbrains.python.debugger.PyXValueGroup
import com.jetbrains.python.debugger.pydev.ProcessDebugger
import javax.swing.Icon
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.Variable

/**
 * Builds a group titled with the bundled edition's special-variables name; expanding it lists the
 * given value's own children, fetched lazily by delegating to that value.
 */
fun createSpecialVariableGroup(pythonDapVariable: PythonDapValue): XValueGroup =
    object : PyXValueGroup(
      getNamingScheme(DebugpyEdition.BUNDLED).specialVariablesName,
      ProcessDebugger.GROUP_TYPE.SPECIAL
    ) {
      override fun getIcon(): Icon = AllIcons.Debugger.SpecialVar
      override fun computeChildren(node: XCompositeNode) {
        pythonDapVariable.computeChildren(node)
      }
    }

/**
 * Adds one bottom group to node whose children are exactly groupElements, in list order, supplied
 * only when the group is expanded.
 */
fun createReturnGroup(
  groupName: String,
  groupIcon: Icon,
  node: XCompositeNode,
  groupElements: List<PythonDapValue>,
  groupType: ProcessDebugger.GROUP_TYPE,
) {
  val group = object : PyXValueGroup(groupName, groupType) {

    override fun computeChildren(node: XCompositeNode) {
      val valueList = XValueChildrenList()
      groupElements.forEach { valueList.add(it) }
      // Passing true marks this batch as the last, so the expanded group stops waiting for more
      // children.
      node.addChildren(valueList, true)
    }

    override fun getIcon(): Icon = groupIcon
  }
  // bottomGroup places the group after ordinary children, and true closes node's child list, so
  // other children must be added first.
  node.addChildren(XValueChildrenList.bottomGroup(group), true)
}

/**
 * Copies the evaluate result field by field into a Variable, with result becoming value.
 */
fun EvaluateResponse.asLsp4jVariable(variableName: String = "", evaluateName: String? = null): Variable {
  // Keeps the response reachable inside apply, where this means the new Variable.
  val r = this
  return Variable().apply {
    this.name = variableName
    this.evaluateName = evaluateName
    value = r.result
    variablesReference = r.variablesReference
    namedVariables = r.namedVariables
    indexedVariables = r.indexedVariables
    memoryReference = r.memoryReference
    presentationHint = r.presentationHint
    type = r.type
  }
}

/**
 * Reuses asLsp4jVariable so both conversions copy the same fields.
 */
fun EvaluateResponse.asDapVariable(variableName: String = "", evaluateName: String? = null): DapVariable {
  return DapVariableBase.create(asLsp4jVariable(variableName, evaluateName), null)
}
