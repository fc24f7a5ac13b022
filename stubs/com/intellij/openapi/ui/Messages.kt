// Stand-in for the IDE platform's Messages: only what this project calls.
// Each box prints its title and text to standard output and reads the answer from standard input:
// an input dialog takes the next line (null at the end of input); a yes/no box takes "y"/"yes" or
// a button's text as yes.
package com.intellij.openapi.ui

import com.intellij.idea.StandardInput
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon

object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  @JvmStatic
  fun getCancelButton(): String = "Cancel"

  /**
   * This getter and the three after it give null here, unlike the platform, which returns its
   * standard dialog icons.
   */
  @JvmStatic
  fun getInformationIcon(): Icon? = null

  @JvmStatic
  fun getWarningIcon(): Icon? = null

  @JvmStatic
  fun getErrorIcon(): Icon? = null

  @JvmStatic
  fun getQuestionIcon(): Icon? = null

  private fun show(kind: String, title: String?, message: String?) {
    println("[$kind] ${title.orEmpty()}${if (message.isNullOrEmpty()) "" else ": $message"}")
  }

  @JvmStatic
  fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?): String? {
    show("input", title, message)
    return StandardInput.readLine()
  }

  @JvmStatic
  fun showInputDialog(message: String?, title: String?, icon: Icon?): String? = showInputDialog(null, message, title, icon)

  @JvmStatic
  fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
    show("input", title, message)
    // The initial value is ignored here, so an empty line gives the empty string rather than that
    // value.
    val answer = StandardInput.readLine() ?: return null
    // Text the validator rejects gives null here, whereas the platform keeps the dialog open until
    // the text is accepted or the dialog is cancelled.
    return if (validator == null || validator.checkInput(answer) && validator.canClose(answer)) answer else null
  }

  @JvmStatic
  fun showInfoMessage(project: Project?, message: String?, title: String?) = show("info", title, message)

  @JvmStatic
  fun showInfoMessage(message: String?, title: String?) = show("info", title, message)

  @JvmStatic
  fun showInfoMessage(component: Component?, message: String?, title: String?) = show("info", title, message)

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String?, title: String?) = show("error", title, message)

  @JvmStatic
  fun showErrorDialog(message: String?, title: String?) = show("error", title, message)

  @JvmStatic
  fun showErrorDialog(component: Component?, message: String?, title: String?) = show("error", title, message)

  @JvmStatic
  fun showWarningDialog(project: Project?, message: String?, title: String?) = show("warning", title, message)

  @JvmStatic
  fun showMessageDialog(project: Project?, message: String?, title: String?, icon: Icon?) = show("message", title, message)

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String?, title: String?, icon: Icon?): Int =
    showYesNoDialog(project, message, title, "Yes", "No", icon)

  @JvmStatic
  fun showYesNoDialog(project: Project?, message: String?, title: String?, yesText: String, noText: String, icon: Icon?): Int {
    show("yes/no", title, "$message [$yesText/$noText]")
    val answer = StandardInput.readLine()?.trim() ?: return NO
    return if (isYes(answer, yesText)) YES else NO
  }

  /** "y", "yes" or the yes button's text, in any case. */
  internal fun isYes(answer: String, yesText: String): Boolean =
    answer.equals("y", true) || answer.equals("yes", true) || answer.equals(yesText, true)

  @JvmStatic
  fun showOkCancelDialog(project: Project?, message: String?, title: String?, okText: String, cancelText: String, icon: Icon?): Int {
    show("ok/cancel", title, "$message [$okText/$cancelText]")
    val answer = StandardInput.readLine()?.trim() ?: return CANCEL
    return if (answer.equals("ok", true) || answer.equals("y", true) || answer.equals(okText, true)) OK else CANCEL
  }
}

interface InputValidator {
  fun checkInput(inputString: String?): Boolean

  fun canClose(inputString: String?): Boolean
}
