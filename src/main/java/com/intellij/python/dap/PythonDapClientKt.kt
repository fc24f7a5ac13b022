/*
 * Default terminal size, 24 rows by 80 columns, as unsigned shorts.
 */
package com.intellij.python.dap

internal const val DEFAULT_TERMINAL_ROWS: UShort = 24u
internal const val DEFAULT_TERMINAL_COLS: UShort = 80u
