package com.intellij.jupyter.core.jupyter.actions

/** Where a notebook action puts a cell: above or below the current one. */
enum class ActionDestination { UP, DOWN }
