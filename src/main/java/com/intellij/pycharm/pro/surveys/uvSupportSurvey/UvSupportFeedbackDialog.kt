/*
 * Builds the uv survey dialog from a top label, a rating block and a free-text area, reported
 * under UV_SUPPORT_SURVEY_ID, and shows a thanks notification afterwards.
 */
package com.intellij.pycharm.pro.surveys.uvSupportSurvey

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.CommonBlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification

internal class UvSupportFeedbackDialog(
  project: Project?,
  forTest: Boolean,
) : CommonBlockBasedFeedbackDialog(project, forTest) {
  override val myFeedbackReportId: String = UV_SUPPORT_SURVEY_ID

  override val myTitle: String = UvSupportFeedbackBundle.message("dialog.title")

  /**
   * These keys label the rating and text answers in the submitted data, so renaming them changes
   * the field names in sent feedback.
   */
  private val ratingKey = "uv_support_rating"
  private val improvementsKey = "uv_improvements"

  override val myBlocks: List<FeedbackBlock> = listOf(
    TopLabelBlock(UvSupportFeedbackBundle.message("dialog.top.label")),
    RatingBlock(UvSupportFeedbackBundle.message("block.rating"), ratingKey),
    TextAreaBlock(UvSupportFeedbackBundle.message("block.improvements"), improvementsKey),
  )

  /**
   * This block runs after the property initializers above, so myTitle and myBlocks are already set
   * when init() builds the dialog.
   */
  init { init() }

  override fun showThanksNotification() {
    val notification = RequestFeedbackNotification(
      UvSupportFeedbackBundle.message("notification.channel"),
      UvSupportFeedbackBundle.message("notification.thanks.title"),
      UvSupportFeedbackBundle.message("notification.thanks.text"),
    )
    // With no project, the thanks notification is built but never shown.
    myProject?.let { notification.notify(it) }
  }
}
