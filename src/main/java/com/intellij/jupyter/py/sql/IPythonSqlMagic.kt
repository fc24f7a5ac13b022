package com.intellij.jupyter.py.sql

/**
 * A line that loads the IPython SQL magic (`%load_ext sql`): such a notebook runs its `%%sql`
 * cells through that magic rather than as native SQL cells.
 */
val IPYTHON_SQL_LOAD_PATTERN: Regex = Regex("^\\s*%load_ext\\s+sql\\s*$", RegexOption.MULTILINE)
