package com.intellij.python.dap.xdebugger

import com.jetbrains.python.debugger.PyUserTypeRenderer
import com.jetbrains.python.debugger.settings.PyDebuggerSettings

/** The first enabled user renderer for the variable's qualified type (or its plain type). */
fun findTypeRendererForDapVariable(type: String?, qualifiedType: String?, typeSourceFile: String?): PyUserTypeRenderer? {
  val target = qualifiedType ?: type ?: return null
  return PyDebuggerSettings.getInstance().userTypeRenderers.firstOrNull { it.isEnabled && it.toType == target }
}

/** A renderer expression refers to the value as `self`: binds it to the value's [evaluateName]. */
fun wrapRendererExpression(expression: String, evaluateName: String): String = "(lambda self: $expression)($evaluateName)"
