// Stand-in for the IDE platform's DialogWrapper: only what this project calls. No window is
// opened: show() prints the title and the texts of the dialog's panel and marks it showing, and
// pack() prints them again while it shows (its texts changed); the
// dialog's actions are real Swing actions with real buttons. A modal dialog with text fields then
// asks each enabled field in turn (its label and text) and reads the answer from standard input:
// an empty line keeps the text. A validation error is printed and the fields are asked again; OK
// then runs doOKAction. The end of input cancels.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.idea.StandardInput
import com.intellij.openapi.project.Project
import java.awt.Container
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

abstract class DialogWrapper @JvmOverloads constructor(project: Project?, canBeParent: Boolean = true) {
  var title: String? = null
  var isUndecorated: Boolean = false
  var isModal: Boolean = true
  var isResizable: Boolean = true
  var isShowing: Boolean = false
    private set
  var exitCode: Int = CANCEL_EXIT_CODE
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

  protected open fun doValidate(): ValidationInfo? = null

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  val isOK: Boolean get() = exitCode == OK_EXIT_CODE

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  fun show() {
    isShowing = true
    printTexts()
    val panel = centerPanel ?: return
    val fields = components(panel).filterIsInstance<JTextComponent>().filter { it.isEnabled && it.isEditable }
    if (!isModal || fields.isEmpty()) return
    val labels = components(panel).filterIsInstance<JLabel>().associateBy { it.labelFor }
    while (true) {
      for (field in fields) {
        val label = generateSequence<java.awt.Component>(field) { it.parent }.firstNotNullOfOrNull { labels[it] }
        println("  ${label?.text ?: field.name.orEmpty()} [${field.text}]")
        val answer = StandardInput.readLine() ?: return close(CANCEL_EXIT_CODE)
        if (answer.isNotEmpty()) field.text = answer
      }
      val error = doValidate() ?: return doOKAction()
      println("  [error] ${error.message}")
    }
  }


  private fun components(c: Container): List<java.awt.Component> = c.components.flatMap { listOf(it) + ((it as? Container)?.let(::components) ?: emptyList()) }

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    isShowing = false
  }

  fun pack() {
    if (isShowing) printTexts()
  }

  private fun printTexts() {
    val texts = centerPanel?.let { componentTexts(it) }.orEmpty().filter { it.isNotBlank() }
    println("[dialog] ${title.orEmpty()}${if (texts.isEmpty()) "" else ": " + texts.joinToString(" ")}")
  }

  companion object {
    const val OK_EXIT_CODE: Int = 0
    const val CANCEL_EXIT_CODE: Int = 1
  }
}

/** The texts of the labels and text components in a component and all it holds. */
internal fun componentTexts(component: java.awt.Component): List<String> = when (component) {
  is JLabel -> listOfNotNull(component.text)
  is JTextComponent -> listOf(component.text)
  is Container -> component.components.flatMap { componentTexts(it) }
  else -> emptyList()
}

class ValidationInfo(@JvmField val message: String, @JvmField val component: JComponent? = null)
