// Stand-in for the IDE platform's EditorUtil: only what this project calls.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

object EditorUtil {
  /** Disposes [disposable] when the editor is released. */
  @JvmStatic
  fun disposeWithEditor(editor: Editor, disposable: Disposable) = Disposer.register((editor as EditorImpl).disposable, disposable)
}
