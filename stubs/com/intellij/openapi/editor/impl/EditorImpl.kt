// Part of the stand-in host: an editor showing a document; nothing is drawn. Its content component
// gives the editor's data (editor, project, file) to the actions of its toolbars.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.JComponent
import javax.swing.JPanel

open class EditorImpl(private val document: Document, private val project: Project?) : UserDataHolderBase(), Editor {
  private val contentComponent = object : JPanel(), DataContext {
    override fun getData(dataId: String): Any? = when (dataId) {
      CommonDataKeys.EDITOR.name -> this@EditorImpl
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.VIRTUAL_FILE.name -> FileDocumentManager.getInstance().getFile(document)
      else -> null
    }
  }
  val caretModel = CaretModel(document)
  val scrollingModel = ScrollingModel()
  /** Disposed when the editor is released. */
  val disposable: Disposable = Disposer.newDisposable("editor")

  override fun getDocument(): Document = document

  override fun getProject(): Project? = project

  override fun getContentComponent(): JComponent = contentComponent
}
