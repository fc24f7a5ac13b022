/*
 * Wraps a debug-adapter variable from a Python debug session as a debugger tree node, adding
 * Python-specific value text, child grouping, hyperlinks and source navigation. Presentation and
 * children first try a user type renderer matched by type, qualified type and type source file,
 * and fall back to the base class when none applies. Renderer expressions are evaluated inside
 * commands submitted to the command processor, so those nodes are filled in later from the command
 * callback. Conversions to PyDebugValue let existing Python debugger helpers format, modify and
 * link this value.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapEvaluationResult
import com.intellij.platform.dap.DapLazyVariable
import com.intellij.platform.dap.DapStructuredVariable
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.xdebugger.AbstractDapXValue
import com.intellij.python.dap.LOG
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNavigatable
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueGroup
import com.intellij.xdebugger.frame.XValueModifier
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation
import com.intellij.xdebugger.frame.presentation.XValuePresentation
import com.jetbrains.python.PydevBundle
import com.jetbrains.python.debugger.PROTECTED_ATTRS_EXCLUDED
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerException
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyTypeHandler
import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.PyValueModifier
import com.jetbrains.python.debugger.PyXDebugValue
import com.jetbrains.python.debugger.extractChildrenToGroup
import javax.swing.Icon

/**
 * parent is the value whose child list created this one; it is null for top-level values and for
 * children of the special and protected groups, and source navigation uses its type.
 */
class PythonDapValue(
  private val factory: AbstractPythonDapPresentationFactory,
  commandProcessor: DapCommandProcessor,
  variable: DapVariable,
  icon: Icon? = null,
  override var frameAccessor: PyFrameAccessor,
  val debugpyEdition: DebugpyEdition,
  val parent: PythonDapValue? = null,
) : AbstractDapXValue(factory, commandProcessor, variable, icon), PyXDebugValue {
  companion object {
    // Values this long or containing an ellipsis are treated as truncated
    private fun isTruncatedValue(value: String): Boolean {
      // For example, a 300-character value or one ending in "..." counts as truncated, which lets
      // addHyperlinksIfNeeded offer a full-value evaluator.
      return value.length >= 256 || value.contains("...")
    }

    const val ATTRIBUTE_VALUE_DELIMITER = ": "
    const val QUALIFIED_TYPE_ATTRIBUTE_PREFIX = "qualifiedType"
    const val TYPE_SOURCE_FILE_ATTRIBUTE_PREFIX = "typeSourceFile"
    const val SHAPE_ATTRIBUTE_PREFIX = "shape"
    const val DTYPE_ATTRIBUTE_PREFIX = "dtype"
    const val RETURN_VALUE_PREFIX = "(return)"
  }

  private val type = variable.type
  /**
   * Attributes arrive as "prefix: value" strings, and the first one starting with the prefix wins;
   * for "shape: (3, 4)" the value is "(3, 4)". A missing attribute or delimiter gives null, and a
   * value that itself contains ": " is cut at that point.
   */
  val qualifiedType =
    variable.attributes?.firstOrNull { it.startsWith(QUALIFIED_TYPE_ATTRIBUTE_PREFIX) }?.split(ATTRIBUTE_VALUE_DELIMITER)?.getOrNull(1)
  val typeSourceFile =
    variable.attributes?.firstOrNull { it.startsWith(TYPE_SOURCE_FILE_ATTRIBUTE_PREFIX) }?.split(ATTRIBUTE_VALUE_DELIMITER)?.getOrNull(1)
  val shape = variable.attributes?.firstOrNull { it.startsWith(SHAPE_ATTRIBUTE_PREFIX) }?.split(ATTRIBUTE_VALUE_DELIMITER)?.getOrNull(1)
  val dtype = variable.attributes?.firstOrNull { it.startsWith(DTYPE_ATTRIBUTE_PREFIX) }?.split(ATTRIBUTE_VALUE_DELIMITER)?.getOrNull(1)
  /**
   * These flags stop addChildrenForNonIndexed from regrouping the children of the groups
   * themselves.
   */
  val isProtectedVariablesGroup = name == namingScheme.protectedVariablesName
  val isSpecialVariablesGroup = name == namingScheme.specialVariablesName

  val isReturnValue = name.startsWith(RETURN_VALUE_PREFIX)


  override fun getFactory(): AbstractPythonDapPresentationFactory {
    return factory
  }

  override fun getType(): String? {
    return type
  }

  /**
   * Recomputed on each access from debugpyEdition.
   */
  internal val namingScheme: DebugpyGroupNamesScheme
    get() = getNamingScheme(debugpyEdition)

  private val evaluator: PythonDapEvaluator? get() = factory.getEvaluator()

  override fun createValuePresentation(variable: DapVariable, isStructured: Boolean, isLazy: Boolean): XValuePresentation {
    val useEmptyPresentation = isStructured && !isLazy && variable.value.isEmpty()
    // An empty type becomes null; with type "ndarray" and shape "(3, 4)" the type column reads
    // "ndarray: (3, 4)".
    val type = if (variable.type == "") null else variable.type
    val fullTypeInfo = if (!shape.isNullOrBlank()) "$type: $shape" else type
    return if (useEmptyPresentation) {
      // A structured, non-lazy variable with an empty value shows only its type information.
      XRegularValuePresentation("", fullTypeInfo, "")
    }
    else {
      // The value text comes from the Python type handler applied to the PyDebugValue adapter.
      XRegularValuePresentation(PyTypeHandler.format(this.toPyDebugValue()), fullTypeInfo)
    }
  }

  override fun computePresentation(node: XValueNode, place: XValuePlace) {
    // Hyperlinks are added here only on fallback, because the renderer path adds them itself,
    // possibly after the command completes.
    if (!computeTypeRendererPresentation(node, place)) {
      super.computePresentation(node, place)
      addHyperlinksIfNeeded(node)
    }
  }

  override fun computeChildren(node: XCompositeNode) {
    if (!computeTypeRendererChildren(node)) {
      super.computeChildren(node)
    }
  }

  /**
   * Finds a custom type renderer for this dap value and computes the node presentation according to the renderer.
   * Returns true if the renderer is found and the presentation is computed using it, false otherwise.
   */
  private fun computeTypeRendererPresentation(node: XValueNode, place: XValuePlace): Boolean {
    // Find a suitable renderer. If There is no renderer, or if it has default presentation and no custom children,
    // we can't render it
    val renderer = findMatchingTypeRenderer() ?: return false
    // A renderer expression is wrapped around the evaluate name, so without one the default
    // presentation is used.
    val evaluateName = variable.evaluateName ?: return false
    val hasCustomChildren = !renderer.isDefaultChildrenRenderer && renderer.children.isNotEmpty()
    if (!renderer.isDefaultValueRenderer && renderer.expression.isNotEmpty()) {
      val evaluator = this.evaluator ?: return false
      // If the custom value renderer expression can be evaluated, use it
      commandProcessor.submitCommand { commandScope ->
        val wrappedExpr = wrapRendererExpression(renderer.expression, evaluateName)
        // The wrapped expression is evaluated within the same command scope.
        when (val result = with(evaluator) { commandScope.evaluateInCurrentCommand(wrappedExpr, null) }) {
          is DapEvaluationResult.Success -> {
            val customValue = result.variable.value
            val isStructured = variable is DapStructuredVariable || hasCustomChildren
            val type = if (variable.type == "") null else variable.type
            node.setPresentation(
              icon ?: getDefaultIcon(variable),
              XRegularValuePresentation(customValue, type),
              isStructured
            )
            addHyperlinksIfNeeded(node)
          }
          is DapEvaluationResult.Error -> {
            // On an evaluation error the base presentation is computed from inside the command
            // callback.
            super.computePresentation(node, place)
            addHyperlinksIfNeeded(node)
          }
        }
      }
      // Returns true right away, before the result arrives, so computePresentation skips the
      // default presentation.
      return true
    }
    else if (hasCustomChildren && variable !is DapStructuredVariable) {
      // If there are custom children, but no custom value renderer, set this node as structured so
      // the custom children can be set up in computeChildren.
      node.setPresentation(
        icon ?: getDefaultIcon(variable),
        createValuePresentation(variable, isStructured = true, isLazy = variable is DapLazyVariable),
        true
      )
      addHyperlinksIfNeeded(node)
      return true
    }
    return false
  }

  private fun computeTypeRendererChildren(node: XCompositeNode): Boolean {
    // Find a suitable renderer. If There is no renderer, or if it has children as default,
    // or if it lacks an evaluate name, we can't render children using it
    val renderer = findMatchingTypeRenderer() ?: return false
    // A renderer that keeps default children contributes nothing here, even if it has a custom
    // value expression.
    if (renderer.isDefaultChildrenRenderer) {
      return false
    }
    val evaluateName = variable.evaluateName ?: return false
    val evaluator = this.evaluator ?: return false
    commandProcessor.submitCommand { commandScope ->
      val childrenList = XValueChildrenList()
      // Children are evaluated in renderer order; the first error drops every child collected so
      // far and shows the default children instead.
      for (child in renderer.children.iterator()) {
        val wrappedExpr = wrapRendererExpression(child.expression, evaluateName)
        when (val result = with(evaluator) { commandScope.evaluateInCurrentCommand(wrappedExpr, null, child.expression) }) {
          is DapEvaluationResult.Success -> {
            // Each custom child gets this value as its parent.
            val value = factory.createValue(commandProcessor, result.variable, null, this@PythonDapValue)
            childrenList.add(value)
          }
          is DapEvaluationResult.Error -> {
            super.computeChildren(node)
            return@submitCommand
          }
        }
      }
      if (renderer.isAppendDefaultChildren) {
        // last is false so the base computeChildren can append the default children and complete
        // the node.
        node.addChildren(childrenList, false)
        super.computeChildren(node)
      }
      else {
        node.addChildren(childrenList, true)
      }
    }
    return true
  }

  private fun findMatchingTypeRenderer(): PyUserTypeRenderer? {
    return findTypeRendererForDapVariable(variable.type, qualifiedType, typeSourceFile)
  }

  fun addHyperlinksIfNeeded(node: XValueNode) {
    // Hyperlinks are added only for the bundled debugpy edition.
    if (debugpyEdition == DebugpyEdition.BUNDLED) {
      val treeName = this.evaluationExpression
      // Types that have an evaluator postfix get a "view as" link to the numeric container viewer;
      // this takes precedence over the full-value link for truncated values.
      val postfix = PyDebugValue.getEvaluatorPostfixes()[variable.type]
      if (treeName != null && postfix != null) {
        val linkText = PydevBundle.message("pydev.view.as", postfix)
        node.setFullValueEvaluator(PyDapNumericContainerValueEvaluator(linkText, frameAccessor, treeName))
      }
      else if (treeName != null && isTruncatedValue(variable.value)) {
        evaluator?.let { node.setFullValueEvaluator(PyDapFullValueEvaluator(commandProcessor, it, treeName)) }
      }
      addAdditionalHyperlinks(node, treeName)
    }
  }

  /**
   * The cast holds because toPyDebugValue always builds a PyDebugValueDapAdapter; treeName falls
   * back to this value's name.
   */
  private fun addAdditionalHyperlinks(valueNode: XValueNode, treeName: String?) {
    (toPyDebugValue(treeName ?: this.name) as PyDebugValueDapAdapter).addAdditionalHyperlinks(valueNode)
  }

  override fun addChildrenForNonIndexed(variables: List<DapVariable>, node: XCompositeNode) {
    try {
      // Regrouping happens only in simplified view and never inside the special or protected group
      // nodes.
      if (frameAccessor.isSimplifiedView && !isSpecialVariablesGroup && !isProtectedVariablesGroup) {
        val defaultVariables = ArrayList<DapVariable>()

        for (child in variables) {
          if (child.name == namingScheme.specialVariablesName) {
            // The special group is created with this value's parent rather than this value,
            // matching the rule in createChildren that group children get no parent.
            val specialDapVariable = factory.createValue(commandProcessor, child, null, this.parent)
            val specialVariablesGroup: XValueGroup = createSpecialVariableGroup(specialDapVariable)
            // last is true only when the special group is the only child; otherwise the remaining
            // children are still to be added.
            node.addChildren(XValueChildrenList.bottomGroup(specialVariablesGroup), variables.size == 1)
          }
          else {
            defaultVariables.add(child)
          }
        }

        val hasProtectedAttributesChild = defaultVariables.any { child -> child.name == namingScheme.protectedVariablesName }
        // For example, with children "_x" and "y" and no ready-made protected group, "_x" moves
        // into a protected group, except names in PROTECTED_ATTRS_EXCLUDED.
        val hasProtectedAttributes = variables.any { child -> child.name.startsWith("_") }

        if (!hasProtectedAttributesChild && hasProtectedAttributes) {
          extractChildrenToGroup(
            PydevBundle.message("pydev.value.protected.attributes.group.name"),
            AllIcons.Nodes.C_protected,
            node,
            createChildren(defaultVariables),
            { it.startsWith("_") },
            PROTECTED_ATTRS_EXCLUDED
          )
        }
        else {
          node.addChildren(createChildren(defaultVariables), true)
        }
      }
      else {
        node.addChildren(createChildren(variables), true)
      }
    }
    catch (e: PyDebuggerException) {
      // Any debugger failure while building children is shown on the node and logged rather than
      // propagated.
      node.setErrorMessage("Failed to compute children")
      LOG.warn(e)
    }
  }

  override fun computeSourcePosition(navigatable: XNavigatable) {
    // The lookup runs on a pooled thread in a non-blocking read action executed synchronously
    // there; for a child, the parent's type is passed so the name is resolved against that type.
    ApplicationManager.getApplication().executeOnPooledThread { ReadAction.nonBlocking {
      if (this.parent == null) {
        navigatable.setSourcePosition(frameAccessor.getSourcePositionForName(myName, null))
      }
      else {
        navigatable.setSourcePosition(frameAccessor.getSourcePositionForName(myName, this.parent.variable.type))
      }
    }.executeSynchronously() }
  }

  override fun computeTypeSourcePosition(navigatable: XNavigatable) {
    navigatable.setSourcePosition(frameAccessor.getSourcePositionForType(variable.type))
  }


  override fun canNavigateToSource(): Boolean {
    return true
  }


  /**
   * An empty list returns the shared EMPTY instance instead of a new list.
   */
  override fun createChildren(variables: List<DapVariable>): XValueChildrenList {
    if (variables.isEmpty()) {
      return XValueChildrenList.EMPTY
    }
    val childrenList = XValueChildrenList()

    // Children of the special and protected variables groups get no parent.
    val parent = if (this.name != namingScheme.specialVariablesName && this.name != namingScheme.protectedVariablesName) this else null
    for (variableChild in variables) {
      val value = factory.createValue(commandProcessor, variableChild, null, parent)
      childrenList.add(value)
    }
    return childrenList
  }

  override fun getModifier(): XValueModifier {
    // The modifier works on the adapter, so edits go through frameAccessor.
    return PyValueModifier(frameAccessor, this.toPyDebugValue())
  }


  fun toPyDebugValue(): PyDebugValue {
    return PyDebugValueDapAdapter(factory, icon, frameAccessor, this)
  }

  /**
   * The new name replaces this value's name in the adapter, as addAdditionalHyperlinks does with
   * the evaluation expression.
   */
  fun toPyDebugValue(newName: String): PyDebugValue {
    return PyDebugValueDapAdapter(factory, icon, frameAccessor, this, newName)
  }
}
