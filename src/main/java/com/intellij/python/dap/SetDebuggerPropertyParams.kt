/*
 * Holds a debugger property setting, with justMyCode null unless given.
 */
package com.intellij.python.dap

internal data class SetDebuggerPropertyParams(val justMyCode: Boolean? = null)
