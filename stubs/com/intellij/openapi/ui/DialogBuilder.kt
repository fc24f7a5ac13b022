// Stand-in for the IDE platform's DialogBuilder: only what this project calls. show() prints the
// title, the texts in the center panel (shown or collapsed) and the buttons, then reads the answer
// from standard input: the name of an added action performs it; anything else is OK.
package com.intellij.openapi.ui

import com.intellij.idea.StandardInput
import com.intellij.openapi.project.Project
import javax.swing.Action
import javax.swing.JComponent

class DialogBuilder(project: Project?) {
  private var title = ""
  private var centerPanel: JComponent? = null
  private val actions = mutableListOf<Action>()
  val dialogWrapper = DialogWrapper()

  class DialogWrapper {
    fun pack() {}
  }

  fun setTitle(title: String) {
    this.title = title
  }

  fun setCenterPanel(panel: JComponent) {
    centerPanel = panel
  }

  fun addOkAction() {}

  fun addAction(action: Action) {
    actions.add(action)
  }

  fun show(): Int {
    println("[dialog] $title")
    centerPanel?.let { componentTexts(it) }?.forEach { println("  $it") }
    println("  buttons: ${(listOf("OK") + actions.map { it.getValue(Action.NAME) }).joinToString()}")
    val answer = StandardInput.readLine()
    actions.firstOrNull { it.getValue(Action.NAME) == answer }?.actionPerformed(null)
    return 0
  }
}
