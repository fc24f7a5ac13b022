// Stand-in for the IDE platform's FileEditor, TextEditor and FileEditorManager: only what this project calls.
// The stand-in host opens no file editors (the launcher's editor is a plain text editor), so none is selected.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor

interface TextEditor : FileEditor {
  val editor: Editor
}

@Service(Service.Level.PROJECT)
class FileEditorManager {
  fun getAllEditors(file: VirtualFile): Array<FileEditor> = emptyArray()

  val selectedFiles: Array<VirtualFile> = VirtualFile.EMPTY_ARRAY

  /** Prints the file it was asked to open; no editor is made. */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    println("Opened ${file.path}")
    return emptyArray()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
