// Stand-in for the notebook plug-in's notebook file: only what this project calls. A .ipynb file
// with its notebook model. Its document holds each cell's source after a marker line (see
// NotebookCellLines); the model's cells are added and removed with the document's cells, and
// saving puts the document's cells into the model and writes the notebook when it changed.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesEvent
import com.intellij.notebooks.visualization.NotebookCellLinesProvider
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider

class BackedNotebookVirtualFile private constructor(val file: VirtualFile) {
  val originFile: VirtualFile get() = file

  val notebook: JupyterNotebook by lazy { JupyterNotebook.read(String(file.contentsToByteArray(), file.charset)).also { savedJson = it.toJson() } }

  val notebookOrNull: JupyterNotebook? get() = runCatching { notebook }.getOrNull()

  private var savedJson: String? = null

  fun createDocument(): Document {
    val document = DocumentImpl(notebook.computeCells().joinToString("\n") { NotebookCellLines.marker(cellType(it.cellType)) + "\n" + it.source })
    NotebookCellLinesProvider.attach(document)
    NotebookCellLinesProvider.get(document)!!.create(document).intervalListeners.addListener(object : NotebookCellLines.IntervalListener {
      override fun documentChanged(event: NotebookCellLinesEvent) {
        val from = event.changedOrdinal
        if (event.addedCount > 0) notebook.cells.addAll(from, event.newIntervals.subList(from, from + event.addedCount).map { JupyterCell.create(jupyterCellType(it.type), notebook.hasCellIds) })
        else repeat(-event.addedCount) { notebook.cells.removeAt(from) }
      }
    })
    return document
  }

  fun save(document: Document) {
    val intervals = NotebookCellLinesProvider.get(document)?.makeIntervals(document) ?: return
    for ((interval, cell) in intervals.zip(notebook.cells)) {
      val lines = interval.contentLines
      cell.source = if (lines.isEmpty()) "" else document.text.substring(document.getLineStartOffset(lines.first), document.getLineEndOffset(lines.last))
      if (cellType(cell.cellType) != interval.type) cell.cellTypeProvider = JupyterCellTypeProvider.providerByType(jupyterCellType(interval.type))
    }
    val json = notebook.toJson()
    if (json == savedJson) return
    Files.writeString(file.toNioPath(), json, file.charset)
    savedJson = json
  }

  private fun cellType(type: JupyterCellType): CellType = when (type) {
    JupyterCellType.MARKDOWN -> CellType.MARKDOWN
    JupyterCellType.RAW -> CellType.RAW
    else -> CellType.CODE
  }

  private fun jupyterCellType(type: CellType): JupyterCellType = JupyterCellType.valueOf(type.name)

  companion object {
    private val KEY = Key.create<BackedNotebookVirtualFile>("BackedNotebookVirtualFile")

    /** The notebook file of a .ipynb file, one for each file. */
    fun of(file: VirtualFile): BackedNotebookVirtualFile? =
      if (file.extension != "ipynb") null else file.getUserData(KEY) ?: file.putUserDataIfAbsent(KEY, BackedNotebookVirtualFile(file))
  }
}
