package com.intellij.jupyter.py.dap.impl.adapter

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * The kernel's debug adapter is one per notebook: its debug sessions take turns.
 */
object JupyterPyDapAdapterHandle {
  private val debugSessionMutexes = ConcurrentHashMap<BackedNotebookVirtualFile, Mutex>()

  /** Held by the notebook's debug session that runs a cell, until that session ends. */
  fun getDebugSessionMutex(notebookFile: BackedNotebookVirtualFile): Mutex = debugSessionMutexes.computeIfAbsent(notebookFile) { Mutex() }
}
