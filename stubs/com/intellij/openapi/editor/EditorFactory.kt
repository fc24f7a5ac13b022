// Stand-in for the IDE platform's EditorFactory: only what this project calls. Keeps the editors it
// made until they are released.
package com.intellij.openapi.editor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

@Service
class EditorFactory {
  private val editors = CopyOnWriteArrayList<EditorImpl>()

  fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project).also { editors.add(it) }

  fun releaseEditor(editor: Editor) {
    editors.remove(editor)
    Disposer.dispose((editor as EditorImpl).disposable)
  }

  fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = service()
  }
}
