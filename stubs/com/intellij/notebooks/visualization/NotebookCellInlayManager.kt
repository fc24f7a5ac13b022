// Stand-in for the notebook platform's cell views of a notebook editor: only what this project
// calls. Nothing is drawn: an editor cell keeps its cell's view state (outputs' collapsed state,
// execution status) and follows its cell while cells are added or removed; the selection keeps
// cell ordinals.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Key
import java.util.EventListener

class NotebookCellInlayManager private constructor(private val cellLines: NotebookCellLines) {
  private val editorCells = mutableListOf<EditorCell>()

  init {
    cellLines.intervalListeners.addListener(object : NotebookCellLines.IntervalListener {
      override fun documentChanged(event: NotebookCellLinesEvent) {
        synchronized(editorCells) {
          val from = event.changedOrdinal.coerceAtMost(editorCells.size)
          if (event.addedCount > 0) editorCells.addAll(from, List(event.addedCount) { EditorCell(this@NotebookCellInlayManager) })
          else repeat(minOf(-event.addedCount, editorCells.size - from)) { editorCells.removeAt(from) }
        }
      }
    })
  }

  val cells: List<EditorCell>
    get() = synchronized(editorCells) {
      val count = cellLines.intervals.size
      while (editorCells.size < count) editorCells.add(EditorCell(this))
      while (editorCells.size > count) editorCells.removeLast()
      editorCells.toList()
    }

  fun getCell(ordinal: Int): EditorCell = cells[ordinal]

  /** Redraws the cells: nothing is drawn here. */
  fun update(cells: List<EditorCell>) {}

  internal fun intervalOf(cell: EditorCell): NotebookCellLines.Interval = cellLines.intervals[cells.indexOf(cell)]

  companion object {
    private val KEY = Key.create<NotebookCellInlayManager>("NotebookCellInlayManager")

    @Synchronized
    fun get(editor: Editor): NotebookCellInlayManager? {
      val provider = NotebookCellLinesProvider.get(editor.document) ?: return null
      return editor.document.getUserData(KEY) ?: NotebookCellInlayManager(provider.create(editor.document)).also { editor.document.putUserData(KEY, it) }
    }
  }
}

interface InlaysChangedListener : EventListener {
  fun inlaysChanged()
}

object JupyterBeforeEditorDisposable {
  fun get(editor: Editor): Disposable = (editor as EditorImpl).disposable
}

class NotebookCellSelectionModel(private val editor: Editor) {
  private var selectedOrdinals: List<Int> = emptyList()

  val selectedCells: List<NotebookCellLines.Interval>
    get() = selectedOrdinals.mapNotNull { editor.safeGetCellByOrdinal(it) }

  val primarySelectedCell: NotebookCellLines.Interval? get() = selectedCells.lastOrNull()

  fun selectSingleCell(interval: NotebookCellLines.Interval) {
    selectedOrdinals = listOf(interval.ordinal)
  }
}

private val SELECTION_KEY = Key.create<NotebookCellSelectionModel>("NotebookCellSelectionModel")

fun Editor.getCellSelectionModel(): NotebookCellSelectionModel? {
  if (NotebookCellLinesProvider.get(document) == null) return null
  return getUserData(SELECTION_KEY) ?: NotebookCellSelectionModel(this).also { putUserData(SELECTION_KEY, it) }
}

val Editor.hasCellSelectionModelSupport: Boolean get() = getCellSelectionModel() != null

fun Editor.safeGetCellByOrdinal(ordinal: Int): NotebookCellLines.Interval? =
  NotebookCellLinesProvider.get(document)?.create(document)?.intervals?.getOrNull(ordinal)
