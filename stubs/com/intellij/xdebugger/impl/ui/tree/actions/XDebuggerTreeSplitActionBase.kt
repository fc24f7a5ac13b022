// Stand-in for the IDE platform's debugger tree actions: only what this project calls. The action
// works on the value nodes selected in the context's debugger tree.
package com.intellij.xdebugger.impl.ui.tree.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl

abstract class XDebuggerTreeSplitActionBase : AnAction() {
  protected abstract fun perform(node: XValueNodeImpl, nodeName: String, e: AnActionEvent)

  override fun actionPerformed(e: AnActionEvent) {
    val node = getSelectedNodes(e.dataContext).singleOrNull() ?: return
    perform(node, node.name, e)
  }

  companion object {
    @JvmField
    val TREE_KEY: DataKey<XDebuggerTree> = DataKey.create("xdebugger.tree")

    @JvmStatic
    fun getSelectedNodes(dataContext: DataContext): List<XValueNodeImpl> =
      TREE_KEY.getData(dataContext)?.selectionPaths.orEmpty().mapNotNull { it.lastPathComponent as? XValueNodeImpl }
  }
}
