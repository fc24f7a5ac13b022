// Part of the stand-in host: a document: text in memory, lines split at '\n'.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.UserDataHolderBase

open class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val buffer = StringBuilder(text)
  private var stamp = 0L

  override fun getText(): String = buffer.toString()

  override fun getCharsSequence(): CharSequence = buffer.toString()

  override fun getTextLength(): Int = buffer.length

  override fun getLineCount(): Int = if (buffer.isEmpty()) 1 else buffer.count { it == '\n' } + 1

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

  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    buffer.replace(startOffset, endOffset, s.toString())
    stamp++
  }

  override fun getModificationStamp(): Long = stamp
}
