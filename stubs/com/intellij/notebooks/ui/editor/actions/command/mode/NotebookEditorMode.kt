// Stand-in for the notebook platform's editor mode: only what this project calls. The mode is kept
// on the editor.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

enum class NotebookEditorMode { EDIT, COMMAND }

private val MODE_KEY = Key.create<NotebookEditorMode>("NotebookEditorMode")

fun Editor.setMode(mode: NotebookEditorMode) = putUserData(MODE_KEY, mode)
