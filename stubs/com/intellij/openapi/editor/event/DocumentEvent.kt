// Stand-in for the IDE platform's DocumentEvent: only what this project calls.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

open class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int get() = oldFragment.length

  val newLength: Int get() = newFragment.length
}
