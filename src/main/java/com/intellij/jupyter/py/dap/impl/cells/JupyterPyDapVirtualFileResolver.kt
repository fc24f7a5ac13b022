package com.intellij.jupyter.py.dap.impl.cells

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DefaultDapVirtualFileResolver

/**
 * Resolves the files of a notebook's executed cells to the notebook, other paths as files.
 */
class JupyterPyDapVirtualFileResolver(val notebookFile: BackedNotebookVirtualFile) : DefaultDapVirtualFileResolver() {
  val cellStore: JupyterPyDapExecutedCellStore get() = JupyterPyDapExecutedCellStore.getForFile(notebookFile)

  override fun resolve(path: String): VirtualFile? = if (cellStore.isCellCode(path)) notebookFile.file else super.resolve(path)
}
