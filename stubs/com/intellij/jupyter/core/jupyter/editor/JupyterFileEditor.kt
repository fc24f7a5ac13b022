// Stand-in for the notebook plug-in's notebook file editor: only what this project calls.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.fileEditor.FileEditor

class JupyterFileEditor : FileEditor
