// Stand-in for the notebook platform's interval pointers: only what this project calls. A pointer
// keeps its cell's ordinal while cells are added or removed before it; a removed cell's pointer
// points nowhere.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

class NotebookIntervalPointerFactory private constructor(private val cellLines: NotebookCellLines) {
  private inner class Pointer(@Volatile var ordinal: Int?) : NotebookIntervalPointer {
    override fun get(): NotebookCellLines.Interval? = ordinal?.let { cellLines.intervals.getOrNull(it) }
  }

  private val pointers = CopyOnWriteArrayList<Pointer>()

  data class Swap(val firstOrdinal: Int, val secondOrdinal: Int)

  init {
    cellLines.intervalListeners.addListener(object : NotebookCellLines.IntervalListener {
      override fun documentChanged(event: NotebookCellLinesEvent) {
        val from = event.changedOrdinal
        for (pointer in pointers) {
          val ordinal = pointer.ordinal ?: continue
          pointer.ordinal = when {
            ordinal < from -> ordinal
            event.addedCount < 0 && ordinal < from - event.addedCount -> null
            else -> ordinal + event.addedCount
          }
        }
      }
    })
  }

  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer =
    pointers.firstOrNull { it.ordinal == interval.ordinal } ?: Pointer(interval.ordinal).also { pointers.add(it) }

  fun modifyPointers(changes: Iterable<Swap>) {
    for (swap in changes) {
      val first = pointers.filter { it.ordinal == swap.firstOrdinal }
      pointers.filter { it.ordinal == swap.secondOrdinal }.forEach { it.ordinal = swap.firstOrdinal }
      first.forEach { it.ordinal = swap.secondOrdinal }
    }
  }

  companion object {
    private val KEY = Key.create<NotebookIntervalPointerFactory>("NotebookIntervalPointerFactory")

    @Synchronized
    fun getOrNull(editor: Editor): NotebookIntervalPointerFactory? {
      val provider = NotebookCellLinesProvider.get(editor.document) ?: return null
      return editor.document.getUserData(KEY)
             ?: NotebookIntervalPointerFactory(provider.create(editor.document)).also { editor.document.putUserData(KEY, it) }
    }

    fun get(editor: Editor): NotebookIntervalPointerFactory = getOrNull(editor)!!
  }
}
