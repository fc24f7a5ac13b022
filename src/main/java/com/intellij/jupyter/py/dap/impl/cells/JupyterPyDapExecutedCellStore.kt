package com.intellij.jupyter.py.dap.impl.cells

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The cells of a notebook that run under the debugger. Each cell's code goes to a file of its own
 * (named by the code's hash), which the kernel runs, so that the debugger's frames and breakpoints
 * name that file.
 */
class JupyterPyDapExecutedCellStore private constructor() {
  private val cells = ConcurrentHashMap<NotebookIntervalPointer, String>()

  fun registry(cellPointer: NotebookIntervalPointer, cellText: String) {
    cells[cellPointer] = cellText
  }

  /** The file of the cell's code as it was registered. */
  fun codePath(cellPointer: NotebookIntervalPointer): Path? = cells[cellPointer]?.let { CELLS_DIR.resolve("cell_${Integer.toHexString(it.hashCode())}.py") }

  /** The registered cells with the files of their code. */
  fun executedCells(): Map<NotebookIntervalPointer, Path> = cells.keys.associateWith { codePath(it)!! }

  fun isCellCode(path: String): Boolean = executedCells().values.any { it.toString() == path }

  /** Writes each registered cell's code to its file. */
  fun dumpAll() {
    for ((pointer, text) in cells) Files.writeString(codePath(pointer)!!, text)
  }

  companion object {
    private val CELLS_DIR: Path by lazy { Files.createTempDirectory("jupyter-debug-cells") }
    private val stores = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterPyDapExecutedCellStore>()

    fun getForFile(notebookFile: BackedNotebookVirtualFile): JupyterPyDapExecutedCellStore =
      stores.computeIfAbsent(notebookFile) { JupyterPyDapExecutedCellStore() }
  }
}
