// Stand-in for the IDE platform's debugger tree nodes: only what this project calls. A container
// node asks its container for children once; they arrive on the EDT.
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XFullValueEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeState
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode

open class XValueContainerNode<V : XValueContainer>(val tree: XDebuggerTree, val valueContainer: V) : DefaultMutableTreeNode(), XCompositeNode {
  private var computing = false

  fun startComputingChildren() {
    if (computing) return
    computing = true
    valueContainer.computeChildren(this)
  }

  override fun addChildren(children: XValueChildrenList, last: Boolean) = SwingUtilities.invokeLater {
    children.topGroups.forEach { add(XValueGroupNodeImpl(tree, it)) }
    children.names.zip(children.values).forEach { (name, value) -> add(XValueNodeImpl(tree, name, value)) }
    children.bottomGroups.forEach { add(XValueGroupNodeImpl(tree, it)) }
    tree.childrenLoaded(this)
  }

  /**
   * Prints to standard output, while the platform shows the message as a node in the tree.
   */
  override fun setErrorMessage(errorMessage: String) = println("[debugger] $errorMessage")

  override fun isLeaf(): Boolean = false

  open class Root<V : XValueContainer>(tree: XDebuggerTree, valueContainer: V) : XValueContainerNode<V>(tree, valueContainer)
}

class XStackFrameNode(tree: XDebuggerTree, frame: XStackFrame, stateToRecover: XDebuggerTreeState?) : XValueContainerNode.Root<XStackFrame>(tree, frame)

interface XValueNodeEx : XValueNode {
  val valueContainer: XValue

  fun addAdditionalHyperlink(link: XDebuggerTreeNodeHyperlink)
}

class XValueNodeImpl(tree: XDebuggerTree, val name: String, value: XValue) : XValueContainerNode<XValue>(tree, value), XValueNodeEx {
  @Volatile
  var isComputed: Boolean = false
    private set
  private var hasChildren = false
  val additionalHyperlinks: MutableList<XDebuggerTreeNodeHyperlink> = mutableListOf()

  init {
    value.computePresentation(this, XValuePlace.TREE)
  }

  /**
   * Keeps only hasChildren; the icon and presentation, which the platform renders as the node's
   * text, are dropped.
   */
  override fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean) {
    this.hasChildren = hasChildren
    isComputed = true
  }

  /**
   * Drops the evaluator, where the platform shows a link to view the full value.
   */
  override fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator) {}

  override fun addAdditionalHyperlink(link: XDebuggerTreeNodeHyperlink) {
    additionalHyperlinks += link
  }

  override fun isLeaf(): Boolean = !hasChildren

  override fun toString(): String = name
}

class XValueGroupNodeImpl(tree: XDebuggerTree, group: XValueGroup) : XValueContainerNode<XValueGroup>(tree, group) {
  override fun toString(): String = valueContainer.name
}
