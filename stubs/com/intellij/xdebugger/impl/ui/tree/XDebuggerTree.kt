// Stand-in for the IDE platform's debugger tree: only what this project calls. A Swing tree of the
// nodes below its root, which is expanded; a value node's children come when it is expanded.
package com.intellij.xdebugger.impl.ui.tree

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class XDebuggerTree(val project: Project, val editorsProvider: XDebuggerEditorsProvider) : JTree(DefaultTreeModel(null)) {
  init {
    isRootVisible = false
    showsRootHandles = true
    addTreeWillExpandListener(object : TreeWillExpandListener {
      override fun treeWillExpand(event: TreeExpansionEvent) = (event.path.lastPathComponent as XValueContainerNode<*>).startComputingChildren()
      override fun treeWillCollapse(event: TreeExpansionEvent) {}
    })
  }

  val treeModel: DefaultTreeModel get() = model as DefaultTreeModel

  fun setRoot(root: XValueContainerNode<*>) {
    treeModel.setRoot(root)
    root.startComputingChildren()
  }

  /** Called on the EDT when [node] got children. */
  fun childrenLoaded(node: XValueContainerNode<*>) {
    treeModel.nodeStructureChanged(node)
    if (node.parent == null) expandPath(TreePath(node.path))
  }
}

/** The tree's expansion and selection, to restore after a rebuild; not kept here. */
class XDebuggerTreeState
