package com.intellij.jupyter.lsp

import com.intellij.openapi.util.Key

/**
 * Typed user-data key, so reads yield List<CellSnapshot> without casts.
 */
internal val OPENED_CELL_SNAPSHOTS_KEY = Key.create<List<CellSnapshot>>("com.intellij.jupyter.lsp.openedCellSnapshots")
