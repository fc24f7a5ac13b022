package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key

object JupyterHelper {
  /** The editors that show the notebook's document. */
  fun getAllJupyterEditors(notebookFile: BackedNotebookVirtualFile): List<Editor> =
    FileDocumentManager.getInstance().getDocument(notebookFile.file)?.let { EditorFactory.getInstance().getEditors(it).toList() }.orEmpty()
}

object JupyterFileUtils {
  /** The notebook in [text], or null when it is no notebook JSON. */
  fun readNotebookOrNull(text: CharSequence, fileName: String, logErrors: Boolean): JupyterNotebook? =
    try {
      JupyterNotebook.read(text)
    }
    catch (e: Exception) {
      if (logErrors) logger<JupyterFileUtils>().warn("Cannot read notebook $fileName", e)
      null
    }
}

/** The notebook file that the editor shows, or null for another file. */
fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? =
  FileDocumentManager.getInstance().getFile(document)?.let { BackedNotebookVirtualFile.of(it) }

private val MARKDOWN_RENDERED_KEY = Key.create<Boolean>("jupyter.markdown.rendered")

/** Shows a markdown cell rendered, or as its source for editing. */
fun EditorCell.setMarkdownRendered(rendered: Boolean) = putUserData(MARKDOWN_RENDERED_KEY, rendered)

/** The editor of the action's context. */
fun AnActionEvent.getEditor(): Editor? = getData(CommonDataKeys.EDITOR)
