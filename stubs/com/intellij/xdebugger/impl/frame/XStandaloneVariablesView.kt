// Stand-in for the IDE platform's standalone variables view: only what this project calls. A
// debugger tree of a stack frame's variables in a scroll pane.
package com.intellij.xdebugger.impl.frame

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTree
import com.intellij.xdebugger.impl.ui.tree.XDebuggerTreeState
import com.intellij.xdebugger.impl.ui.tree.nodes.XStackFrameNode
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueContainerNode
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

open class XStandaloneVariablesView(project: Project, editorsProvider: XDebuggerEditorsProvider, stackFrame: XStackFrame?, watchesInVariables: Boolean) : Disposable {
  val tree: XDebuggerTree = XDebuggerTree(project, editorsProvider)
  protected var myStackFrame: XStackFrame? = null
  private val panel = JPanel(BorderLayout()).apply { add(JScrollPane(tree), BorderLayout.CENTER) }

  init {
    buildTreeAndRestoreState(stackFrame, false)
  }

  /**
   * Ignores isSourcePositionChanged and passes no saved state, so expansion is not restored after
   * a rebuild as the platform does.
   */
  fun buildTreeAndRestoreState(stackFrame: XStackFrame?, isSourcePositionChanged: Boolean) {
    myStackFrame = stackFrame
    tree.setRoot(doCreateNewRootNode(stackFrame, null))
  }

  protected open fun doCreateNewRootNode(stackFrame: XStackFrame?, stateToRecover: XDebuggerTreeState?): XValueContainerNode.Root<*> =
    if (stackFrame != null) XStackFrameNode(tree, stackFrame, stateToRecover) else XValueContainerNode.Root(tree, object : XValueContainer() {})

  open fun getPanel(): JComponent = panel

  override fun dispose() {}
}
