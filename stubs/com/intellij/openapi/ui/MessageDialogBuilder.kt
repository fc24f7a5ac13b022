// Stand-in for the IDE platform's MessageDialogBuilder: only what this project calls. A dialog
// prints its title, message and buttons and reads the answer from standard input: "y", "yes" or the
// yes button's text is yes, "n", "no" or the no button's text is no, anything else cancels.
package com.intellij.openapi.ui

import com.intellij.idea.StandardInput
import com.intellij.openapi.project.Project
import java.awt.Component

object MessageConstants {
  annotation class YesNoCancelResult
}

sealed class MessageDialogBuilder<T : MessageDialogBuilder<T>>(private val title: String, private val message: String) {
  private var yesText = "Yes"
  private var noText: String? = "No"

  @Suppress("UNCHECKED_CAST")
  fun yesText(text: String): T = (this as T).also { yesText = text }

  @Suppress("UNCHECKED_CAST")
  fun noText(text: String): T = (this as T).also { noText = text }

  protected fun ask(kind: String, withNo: Boolean): Int {
    println("[$kind] $title: $message [$yesText${if (withNo) "/$noText" else ""}/Cancel]")
    val answer = StandardInput.readLine()?.trim() ?: return Messages.CANCEL
    return when {
      Messages.isYes(answer, yesText) -> Messages.YES
      withNo && (answer.equals("n", true) || answer.equals("no", true) || answer.equals(noText, true)) -> Messages.NO
      else -> Messages.CANCEL
    }
  }

  class OkCancelDialogBuilder(title: String, message: String) : MessageDialogBuilder<OkCancelDialogBuilder>(title, message) {
    fun ask(parentComponent: Component?): Boolean = ask("ok/cancel", false) == Messages.YES
  }

  class YesNoCancel(title: String, message: String) : MessageDialogBuilder<YesNoCancel>(title, message) {
    @MessageConstants.YesNoCancelResult
    fun show(parentComponent: Component?): Int = ask("yes/no/cancel", true)
  }

  class YesNo(title: String, message: String) : MessageDialogBuilder<YesNo>(title, message) {
    fun asWarning(): YesNo = this

    fun ask(project: Project?): Boolean = ask("yes/no", true) == Messages.YES
  }

  companion object {
    @JvmStatic
    fun yesNo(title: String, message: String): YesNo = YesNo(title, message)

    @JvmStatic
    fun okCancel(title: String, message: String): OkCancelDialogBuilder = OkCancelDialogBuilder(title, message)

    @JvmStatic
    fun yesNoCancel(title: String, message: String): YesNoCancel = YesNoCancel(title, message)
  }
}
