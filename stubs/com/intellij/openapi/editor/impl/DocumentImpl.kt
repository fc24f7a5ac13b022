// Part of the stand-in host: a document: text in memory, lines split at '\n'. Listeners hear each
// change, and so do the listeners of all documents (the undo manager's).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

open class DocumentImpl(text: CharSequence) : UserDataHolderBase(), DocumentEx {
  private val buffer = StringBuilder(text)
  private var stamp = 0L
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  companion object {
    /** Listeners of every document. */
    val allDocumentsListeners: MutableList<DocumentListener> = CopyOnWriteArrayList()
  }

  override fun getText(): String = buffer.toString()

  override fun getCharsSequence(): CharSequence = buffer.toString()

  override fun getTextLength(): Int = buffer.length

  override fun getLineCount(): Int = if (buffer.isEmpty()) 1 else buffer.count { it == '\n' } + 1

  /**
   * An offset past the end counts as the end here, where the platform's document throws
   * IndexOutOfBoundsException.
   */
  override fun getLineNumber(offset: Int): Int = (0 until offset.coerceAtMost(buffer.length)).count { buffer[it] == '\n' }

  override fun getLineStartOffset(line: Int): Int {
    if (line == 0) return 0
    var seen = 0
    for (i in buffer.indices) if (buffer[i] == '\n' && ++seen == line) return i + 1
    throw IndexOutOfBoundsException("Wrong line: $line. Available lines count: $lineCount")
  }

  override fun getLineEndOffset(line: Int): Int {
    val end = buffer.indexOf('\n', getLineStartOffset(line))
    return if (end < 0) buffer.length else end
  }

  override fun setText(text: CharSequence) = replaceString(0, buffer.length, text)

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  /**
   * Edits need no write action here, unlike on the platform.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, buffer.substring(startOffset, endOffset), s.toString())
    val all = allDocumentsListeners + listeners
    all.forEach { it.beforeDocumentChange(event) }
    buffer.replace(startOffset, endOffset, s.toString())
    // The stamp counts this document's own edits from zero, where the platform stamps from one
    // counter shared by all documents.
    stamp++
    all.forEach { it.documentChanged(event) }
  }

  override fun getModificationStamp(): Long = stamp

  override fun getModificationSequence(): Int = stamp.toInt()

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }
}
