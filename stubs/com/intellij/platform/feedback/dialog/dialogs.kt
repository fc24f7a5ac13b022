// Stand-in for the IDE platform's feedback dialogs: only what this project calls. There is no
// window: showAndGet prints the title, lets each block ask for its answer on standard input and,
// when all are answered, prints the collected report (there is no feedback server here), shows
// the thanks and returns true; at the end of input it returns false.
package com.intellij.platform.feedback.dialog

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock

interface SystemDataJsonSerializable

class CommonFeedbackSystemData : SystemDataJsonSerializable

abstract class BlockBasedFeedbackDialog<T : SystemDataJsonSerializable>(project: Project?, forTest: Boolean) {
  protected val myProject: Project? = project
  protected abstract val myFeedbackReportId: String
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>

  /** Builds the dialog: with no window to build, nothing to do. */
  protected fun init() {}

  protected open fun showThanksNotification() {}

  fun showAndGet(): Boolean {
    println("[dialog] $myTitle")
    val answers = linkedMapOf<String, Any>()
    if (!myBlocks.all { it.ask(answers) }) return false
    println("[feedback $myFeedbackReportId] ${Gson().toJson(answers)}")
    showThanksNotification()
    return true
  }
}

abstract class CommonBlockBasedFeedbackDialog(project: Project?, forTest: Boolean) :
  BlockBasedFeedbackDialog<CommonFeedbackSystemData>(project, forTest)
