// Stand-in for the IDE platform's DialogWrapper: only what this project calls. No window is
// opened: show() prints the title and the texts of the dialog's panel and marks it showing; the
// dialog's actions are real Swing actions with real buttons.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.project.Project
import java.awt.Container
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

abstract class DialogWrapper(project: Project?) {
  var title: String? = null
  var isUndecorated: Boolean = false
  var isModal: Boolean = true
  var isResizable: Boolean = true
  var isShowing: Boolean = false
    private set
  private var centerPanel: JComponent? = null
  private val buttons = HashMap<Action, JButton>()

  val cancelAction: Action = object : AbstractAction(CommonBundle.getCancelButtonText()) {
    override fun actionPerformed(e: ActionEvent?) = doCancelAction()
  }

  protected fun init() {
    centerPanel = createCenterPanel()
    for (action in createActions()) buttons[action] = JButton(action)
  }

  protected abstract fun createCenterPanel(): JComponent?

  protected open fun createActions(): Array<Action> = arrayOf(cancelAction)

  open fun getPreferredFocusedComponent(): JComponent? = null

  protected fun getButton(action: Action): JButton? = buttons[action]

  protected fun setCancelButtonText(text: String) = cancelAction.putValue(Action.NAME, text)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  fun show() {
    isShowing = true
    val texts = centerPanel?.let { texts(it) }.orEmpty().filter { it.isNotBlank() }
    println("[dialog] ${title.orEmpty()}${if (texts.isEmpty()) "" else ": " + texts.joinToString(" ")}")
  }

  private fun texts(component: Container): List<String> = component.components.flatMap {
    when (it) {
      is JLabel -> listOfNotNull(it.text)
      is JTextComponent -> listOf(it.text)
      is Container -> texts(it)
      else -> emptyList()
    }
  }

  fun close(exitCode: Int) {
    isShowing = false
  }

  fun pack() {}

  companion object {
    const val CANCEL_EXIT_CODE: Int = 1
  }
}
