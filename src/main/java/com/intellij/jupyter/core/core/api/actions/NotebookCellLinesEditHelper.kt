/*
 * Language extension through which a notebook language builds cell text for edit actions;
 * getOrNull finds the implementation for the language of the editor's PSI file. The defaults
 * describe a language that cannot build cells: makeCell gives null, inserted cells stay their raw
 * text and cell type changes are refused.
 */
package com.intellij.jupyter.core.core.api.actions

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.lang.LanguageExtension
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import kotlin.ReplaceWith
import org.jetbrains.annotations.ApiStatus

interface NotebookCellLinesEditHelper {
  companion object : LanguageExtension<NotebookCellLinesEditHelper>("com.intellij.jupyter.core.notebookCellLinesEditHelper") {
    /**
     * Null when the editor has no project, its document has no PSI file, or no implementation is
     * registered for that language.
     */
    fun getOrNull(editor: Editor): NotebookCellLinesEditHelper? =
      editor.project?.let { PsiDocumentManager.getInstance(it) }
        ?.getPsiFile(editor.document)
        ?.language
        ?.let { forLanguage(it) }

    @Deprecated("Use getOrNull instead", ReplaceWith("getOrNull(editor)"))
    @ApiStatus.ScheduledForRemoval
    fun get(editor: Editor): NotebookCellLinesEditHelper? {
      return getOrNull(editor)
    }
  }

  fun makeCell(source: String, cellType: CellType, customHeader: String? = null): String? = null

  fun makeInsertedCells(notebookCellsContents: NotebookCellsContents, targetOrdinal: Int): String {
    return notebookCellsContents.rawText
  }

  fun isChangingCellTypeAllowed(): Boolean = false
}
