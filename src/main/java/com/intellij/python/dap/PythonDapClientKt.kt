package com.intellij.python.dap

/**
 * 24 rows by 80 columns is the conventional VT100 terminal size.
 */
private const val DEFAULT_TERMINAL_ROWS: Short = 24
private const val DEFAULT_TERMINAL_COLS: Short = 80
