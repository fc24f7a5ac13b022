/*
 * Defines the full-line completion feedback dialog as a list of blocks: a heading, a star rating
 * and a free-text field. Each answer is reported under the id given in its block, inside the
 * report named by myFeedbackReportId. The thanks notification goes out only when the dialog has a
 * project.
 */
package com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.CommonBlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification

internal class FullLineCompletionFeedbackDialog(
  project: Project?,
  forTest: Boolean,
) : CommonBlockBasedFeedbackDialog(project, forTest) {
  /**
   * Identifies the report that this dialog's answers are sent under.
   */
  override val myFeedbackReportId: String = "pycharm_full_line_completion_free_survey"

  override val myTitle: String = FullLineCompletionFeedbackBundle.message("dialog.title")

  /**
   * Block order is display order; the second argument of the rating and text blocks is the key
   * each answer is stored under.
   */
  override val myBlocks: List<FeedbackBlock> = listOf(
    TopLabelBlock(FullLineCompletionFeedbackBundle.message("dialog.top.label")),
    RatingBlock(FullLineCompletionFeedbackBundle.message("block.rating"), "full_line_completion_rating"),
    TextAreaBlock(FullLineCompletionFeedbackBundle.message("block.improvements"), "full_line_completion_improvements"),
  )

  /**
   * Sits after the property initializers, so myTitle and myBlocks are already set when
   * DialogWrapper's init() builds the dialog.
   */
  init { init() }

  override fun showThanksNotification() {
    val notification = RequestFeedbackNotification(
      FullLineCompletionFeedbackBundle.message("notification.channel"),
      FullLineCompletionFeedbackBundle.message("notification.thanks.title"),
      FullLineCompletionFeedbackBundle.message("notification.thanks.text"),
    )
    // With no project the notification is built but never shown.
    myProject?.let { notification.notify(it) }
  }
}
