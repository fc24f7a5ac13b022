// Stand-in for the notebook platform's cell lines: only what this project calls. A notebook
// document's cells are its lines split at marker lines: "#%%" starts a code cell, "#%% md" a
// markdown cell, "#%% raw" a raw cell; lines before the first marker form a code cell. The
// intervals are recomputed on each document change, and the interval listeners are told which
// ordinal the cell structure changed at.
package com.intellij.notebooks.visualization

import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.EventDispatcher
import java.util.EventListener

class NotebookCellLines private constructor(private val document: Document) {
  @Volatile
  var intervals: List<Interval> = makeIntervals(document)
    private set

  val intervalListeners: EventDispatcher<IntervalListener> = EventDispatcher.create(IntervalListener::class.java)

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        val old = intervals
        intervals = makeIntervals(document)
        val line = document.getLineNumber(event.offset)
        val atLineStart = event.offset == document.getLineStartOffset(line)
        val changedOrdinal = old.count { it.lines.first < line || it.lines.first == line && !atLineStart }
        intervalListeners.multicaster.documentChanged(NotebookCellLinesEvent(event, old, intervals, changedOrdinal))
      }
    })
  }

  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val markers: MarkersAtLines, val data: IntervalData = IntervalData()) {
    val contentLines: IntRange get() = if (markers == MarkersAtLines.TOP) lines.first + 1..lines.last else lines

    val firstContentLine: Int get() = contentLines.first

    /** The cell's source in the document of [file]. */
    fun getContentText(file: VirtualFile): String {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return ""
      if (contentLines.isEmpty()) return ""
      return document.text.substring(document.getLineStartOffset(contentLines.first), document.getLineEndOffset(contentLines.last))
    }
  }

  data class IntervalData(private val values: Map<Key<*>, Any?> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = values[key] as T?
  }

  enum class MarkersAtLines { NO, TOP }

  interface IntervalListener : EventListener {
    fun documentChanged(event: NotebookCellLinesEvent)
  }

  companion object {
    val INTERVAL_LANGUAGE_KEY: Key<Language> = Key.create("NotebookCellLines.Interval.language")
    private val KEY = Key.create<NotebookCellLines>("NotebookCellLines")
    private const val MARKER = "#%%"

    fun get(editor: Editor): NotebookCellLines =
      NotebookCellLinesProvider.get(editor.document)?.create(editor.document) ?: error("Not a notebook editor: $editor")

    @Synchronized
    internal fun of(document: Document): NotebookCellLines = document.getUserData(KEY) ?: NotebookCellLines(document).also { document.putUserData(KEY, it) }

    fun marker(type: CellType): String = when (type) {
      CellType.CODE -> MARKER
      CellType.MARKDOWN -> "$MARKER md"
      CellType.RAW -> "$MARKER raw"
    }

    internal fun makeIntervals(document: Document): List<Interval> {
      if (document.textLength == 0) return emptyList()
      val lines = document.text.split('\n')
      val starts = lines.indices.filter { lines[it].startsWith(MARKER) }.toMutableList()
      if (starts.firstOrNull() != 0) starts.add(0, 0)
      return starts.mapIndexed { ordinal, start ->
        val end = (starts.getOrNull(ordinal + 1) ?: lines.size) - 1
        val marker = lines[start].takeIf { it.startsWith(MARKER) }?.removePrefix(MARKER)?.trim()
        val type = when (marker) {
          "md", "markdown" -> CellType.MARKDOWN
          "raw" -> CellType.RAW
          else -> CellType.CODE
        }
        Interval(ordinal, type, start..end, if (marker == null) MarkersAtLines.NO else MarkersAtLines.TOP)
      }
    }
  }
}

/** A change of a notebook document; the cells from [changedOrdinal] on were added or removed. */
class NotebookCellLinesEvent(
  val documentEvent: DocumentEvent,
  val oldIntervals: List<NotebookCellLines.Interval>,
  val newIntervals: List<NotebookCellLines.Interval>,
  val changedOrdinal: Int,
) {
  val addedCount: Int get() = newIntervals.size - oldIntervals.size
}

/** Gives a document its cell lines: the marker-line cells for the notebook language. */
class NotebookCellLinesProvider private constructor() {
  fun create(document: Document): NotebookCellLines = NotebookCellLines.of(document)

  fun makeIntervals(document: Document): List<NotebookCellLines.Interval> = NotebookCellLines.makeIntervals(document)

  companion object {
    private val KEY = Key.create<NotebookCellLinesProvider>("NotebookCellLinesProvider")
    private val MARKER_LINES = NotebookCellLinesProvider()

    fun get(document: Document): NotebookCellLinesProvider? = document.getUserData(KEY)

    fun forLanguage(language: Language): NotebookCellLinesProvider? = MARKER_LINES.takeIf { language.id == "Jupyter" }

    fun install(project: Project, document: Document): NotebookCellLinesProvider? =
      PsiDocumentManager.getInstance(project).getPsiFile(document)?.language?.let { forLanguage(it) }?.also { attach(document, it) }

    /** Makes the document a notebook document (the notebook editor does this on opening). */
    fun attach(document: Document, provider: NotebookCellLinesProvider = MARKER_LINES) = document.putUserData(KEY, provider)
  }
}
