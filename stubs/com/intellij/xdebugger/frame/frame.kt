// Stand-in for the IDE platform's debugger tree: only what this project calls.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.intellij.ui.SimpleTextAttributes
import java.awt.event.MouseEvent
import javax.swing.Icon

enum class XValuePlace { TREE, TOOLTIP }

interface XCompositeNode {
  fun addChildren(children: XValueChildrenList, last: Boolean)
  fun setErrorMessage(errorMessage: String)

  /**
   * The link is dropped here and only the message shows.
   */
  fun setErrorMessage(errorMessage: String, link: XDebuggerTreeNodeHyperlink?) = setErrorMessage(errorMessage)

  fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?) {}

  fun tooManyChildren(remaining: Int) {}

  fun setAlreadySorted(alreadySorted: Boolean) {}
}

/** A link in a debugger tree node; a click calls [onClick]. */
abstract class XDebuggerTreeNodeHyperlink(val linkText: String) {
  abstract fun onClick(event: MouseEvent)
}

interface XValueNode : XCompositeNode {
  fun setPresentation(icon: Icon?, presentation: XValuePresentation, hasChildren: Boolean)
  fun setFullValueEvaluator(fullValueEvaluator: XFullValueEvaluator)
}

fun interface XNavigatable {
  fun setSourcePosition(sourcePosition: XSourcePosition?)
}

abstract class XSuspendContext {
  /**
   * The platform's XSuspendContext has no such method; there the top frame comes from the active
   * execution stack.
   */
  open fun getTopFrame(): XStackFrame? = null

  open fun getActiveExecutionStack(): XExecutionStack? = null
}

abstract class XValueModifier

abstract class XFullValueEvaluator(val linkText: String = "Show Value") {
  abstract fun startEvaluation(callback: XFullValueEvaluationCallback)

  interface XFullValueEvaluationCallback {
    fun evaluated(fullValue: String)
    fun errorOccurred(errorMessage: String)
  }
}

abstract class XValueGroup(val name: String) : XValueContainer() {
  open fun getIcon(): Icon? = null
}

class XValueChildrenList {
  val names: MutableList<String> = mutableListOf()
  val values: MutableList<XValue> = mutableListOf()
  val topGroups: MutableList<XValueGroup> = mutableListOf()
  val bottomGroups: MutableList<XValueGroup> = mutableListOf()

  fun add(name: String, value: XValue) {
    names.add(name)
    values.add(value)
  }

  fun add(value: XNamedValue) = add(value.name, value)

  fun addTopGroup(group: XValueGroup) = topGroups.add(group)

  fun addBottomGroup(group: XValueGroup) = bottomGroups.add(group)

  fun size(): Int = values.size

  fun getValue(index: Int): XValue = values[index]

  companion object {
    @JvmField
    val EMPTY: XValueChildrenList = XValueChildrenList()

    @JvmStatic
    fun bottomGroup(group: XValueGroup): XValueChildrenList = XValueChildrenList().apply { addBottomGroup(group) }
  }
}
