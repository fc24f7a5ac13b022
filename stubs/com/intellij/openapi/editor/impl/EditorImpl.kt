// Part of the stand-in host: an editor showing a document; nothing is drawn. Its content component
// gives the editor's data (editor, project, file) to the actions of its toolbars. Its text is laid
// out in a plain grid of 7x16 pixel characters, with no folding.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.geom.Point2D
import javax.swing.JComponent
import javax.swing.JPanel

open class EditorImpl(private val document: Document, private val project: Project?) : UserDataHolderBase(), EditorEx {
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
  override val foldingModel: FoldingModel = FoldingModel { null }

  override fun getDocument(): Document = document

  override fun getProject(): Project? = project

  override fun getContentComponent(): JComponent = contentComponent

  override fun offsetToPoint2D(offset: Int): Point2D {
    val line = document.getLineNumber(offset)
    return Point2D.Double((offset - document.getLineStartOffset(line)) * 7.0, line * 16.0)
  }
}
