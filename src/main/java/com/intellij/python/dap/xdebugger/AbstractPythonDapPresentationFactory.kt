/*
 * Turns DAP variables into Python debugger values, extending the platform's default DAP
 * presentation factory. Group names and icons come from the debugpy edition read from the state
 * flow at each call, so they follow edition changes during a session. The evaluator is likewise
 * fetched from the provider on every request.
 */
package com.intellij.python.dap.xdebugger

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapVariable
import com.intellij.platform.dap.xdebugger.AbstractDapXValue
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.jetbrains.python.debugger.PyFrameAccessor
import javax.swing.Icon
import kotlinx.coroutines.flow.StateFlow

/**
 * Python-specific counterpart of [DefaultDapXDebuggerPresentationFactory].
 *
 * Supplies:
 *  - naming scheme derived from the current [DebugpyEdition] ([getNamingScheme]),
 *  - an icon mapping for common variable types ([getDefaultIcon]),
 *  - the Python-only evaluator wrapper ([getEvaluator]).
 *
 * Subclasses provide the Python stack-frame creation.
 */
abstract class AbstractPythonDapPresentationFactory(
  val project: Project,
  private val frameAccessor: PyFrameAccessor,
  private val debugpyEdition: StateFlow<DebugpyEdition>,
  private val evaluatorProvider: () -> XDebuggerEvaluator,
) : DefaultDapXDebuggerPresentationFactory() {

  /**
   * Reads the edition's current value on every call instead of caching the scheme.
   */
  protected fun getNamingScheme(): DebugpyGroupNamesScheme = getNamingScheme(debugpyEdition.value)

  override fun createValue(
    commandProcessor: DapCommandProcessor,
    variable: DapVariable,
    icon: Icon?,
  ): PythonDapValue {
    // Top-level variables have no parent value.
    return createValue(commandProcessor, variable, icon, null)
  }

  fun createValue(
    commandProcessor: DapCommandProcessor,
    variable: DapVariable,
    icon: Icon?,
    parent: AbstractDapXValue?,
  ): PythonDapValue {
    // An explicit icon wins; otherwise one is picked from the variable's name or type.
    val customIcon = icon ?: getDefaultIcon(variable)
    // The parent must be null or a PythonDapValue, because it is cast. The edition passed is the
    // one current at this moment.
    return PythonDapValue(this, commandProcessor, variable, customIcon, frameAccessor, debugpyEdition.value, parent as PythonDapValue?)
  }

  fun getDefaultIcon(variable: DapVariable): Icon? {
    return when {
      // Name matches are checked before types, so a list whose name equals the protected group's
      // name gets C_protected.
      variable.name == getNamingScheme().specialVariablesName -> AllIcons.Debugger.SpecialVar
      variable.name == getNamingScheme().protectedVariablesName -> AllIcons.Nodes.C_protected
      "list" == variable.type -> AllIcons.Debugger.Db_array
      "tuple" == variable.type -> AllIcons.Debugger.Db_array
      ERROR_TYPE == variable.type -> AllIcons.General.Error
      else -> null
    }
  }

  fun getEvaluator(): PythonDapEvaluator? {
    // Null when the provided evaluator is not a PythonDapEvaluator.
    return evaluatorProvider() as? PythonDapEvaluator
  }

  private companion object {
    const val ERROR_TYPE = "<error>"
  }
}
