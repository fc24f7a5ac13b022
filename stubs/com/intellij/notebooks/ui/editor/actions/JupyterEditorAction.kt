// Stand-in for the notebook platform's JupyterEditorAction marker: only what this project calls.
package com.intellij.notebooks.ui.editor.actions

interface JupyterEditorAction
