// Stand-in for the notebook platform's editor cell: only what this project calls. Nothing is drawn,
// so a cell has no view.
package com.intellij.notebooks.visualization.ui

import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.util.UserDataHolderBase

class EditorCell internal constructor(private val manager: NotebookCellInlayManager) : UserDataHolderBase() {
  val interval: NotebookCellLines.Interval get() = manager.intervalOf(this)
  val outputs = EditorCellOutputs()
  /**
   * Fixed at null in this stub. In the platform, a cell that is shown in the editor has a view.
   */
  val view: EditorCellView? = null
  val executionStatus = AtomicProperty(ExecutionStatus())

  data class ExecutionStatus(val count: Int? = null)
}

class EditorCellOutputs {
  val outputs = AtomicProperty<List<EditorCellOutput>>(emptyList())
}

class EditorCellOutput {
  val size = AtomicProperty(EditorCellOutputSize())
}

data class EditorCellOutputSize(val collapsed: Boolean = false)

class EditorCellView(val outputs: EditorCellOutputsView?)

class EditorCellOutputsView(val outputs: List<EditorCellOutputView>)

class EditorCellOutputView(var collapsed: Boolean)
