/*
 * Wraps a debugger stack frame so that its variables are listed by memory size, while everything
 * else comes from the wrapped frame. Presentation, evaluator, equality object and source position
 * are passed straight through. computeChildren gives the delegate a forwarding node whose
 * addChildren reorders each batch before handing it to the real node. The ordering reads the
 * project's sorting options and its memory usage manager at the moment each batch arrives.
 */
package com.intellij.jupyter.py.environment

import com.intellij.jupyter.py.environment.frame.parser.JupyterRuntimeVariablesSortingUtils
import com.intellij.jupyter.py.environment.memory.JupyterMemoryUsageManager
import com.intellij.jupyter.py.variables.toolwindow.actions.utils.JupyterVarsSortingOptionsState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import javax.swing.Icon

class SizeSortingStackFrame(private val delegate: XStackFrame, private val project: Project) : XStackFrame() {
    override fun customizePresentation(component: ColoredTextContainer) {
        delegate.customizePresentation(component)

    }

    override fun getEvaluator(): XDebuggerEvaluator? {
        return delegate.evaluator
    }

    override fun getEqualityObject(): Any? {
        return delegate.equalityObject
    }

    override fun getSourcePosition(): XSourcePosition? {
        return delegate.sourcePosition
    }

    /**
     * Every callback except addChildren is forwarded unchanged, so errors, messages and the
     * too-many-children signal reach the tree exactly as the delegate sent them.
     */
    override fun computeChildren(node: XCompositeNode) {
        delegate.computeChildren(object : XCompositeNode {
            override fun addChildren(children: XValueChildrenList, last: Boolean) {
                // Each batch is sorted on its own, so if the delegate delivers several batches,
                // the size order holds only within a batch and not across the whole list.
                node.addChildren(sortChildrenBySize(children), last)
            }

            override fun tooManyChildren(remaining: Int) {
                node.tooManyChildren(remaining)
            }

            override fun setAlreadySorted(alreadySorted: Boolean) {
                node.setAlreadySorted(alreadySorted)
            }

            override fun setErrorMessage(errorMessage: String) {
                node.setErrorMessage(errorMessage)
            }

            override fun setErrorMessage(errorMessage: String, link: XDebuggerTreeNodeHyperlink?) {
                node.setErrorMessage(errorMessage, link)
            }

            override fun setMessage(message: String, icon: Icon?, attributes: SimpleTextAttributes, link: XDebuggerTreeNodeHyperlink?) {
                node.setMessage(message, icon, attributes, link)
            }
        })
    }

    private fun sortChildrenBySize(children: XValueChildrenList): XValueChildrenList {
        val memoryManager = JupyterMemoryUsageManager.getInstance(project)
        val sortingState = project.service<JupyterVarsSortingOptionsState>()

        // Children that are not PyDebugValue are left out of the rebuilt list rather than kept in
        // their places.
        val sortedElements = (0 until children.size()).mapNotNull { children.getValue(it) as? PyDebugValue }
            .let {
                JupyterRuntimeVariablesSortingUtils.sort(it, sortingState.sortBy, sortingState.areDataframesOnTop)
            }
            .map {
                // The variable name used for size lookup follows the first line break of the full name
                val fullName = it.fullName.substringAfter('\n')
                it to (if (fullName.isNotEmpty()) memoryManager.getVariableSize(fullName) else null)
            }
            .sortedWith(compareBy(nullsLast(reverseOrder())) { it.second })

        return XValueChildrenList().also { result ->
            sortedElements.forEach { (value, _) ->
                result.add(value.name, value)
            }
            // Top and bottom groups are copied over as they are, because only the plain values are
            // reordered.
            children.bottomGroups.forEach { result.addBottomGroup(it) }
            children.topGroups.forEach { result.addTopGroup(it) }
        }
    }
}
