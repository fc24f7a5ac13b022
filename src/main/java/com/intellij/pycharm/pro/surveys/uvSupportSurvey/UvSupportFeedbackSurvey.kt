package com.intellij.pycharm.pro.surveys.uvSupportSurvey

import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.platform.feedback.InIdeFeedbackSurveyType

/**
 * A survey for users whose projects use the `uv` package manager.
 */
@Suppress("unused")
internal class UvSupportFeedbackSurvey : FeedbackSurvey() {
  /**
   * Binds UvSupportFeedbackSurveyConfig as an in-IDE survey, so its conditions, notification and
   * dialog are the ones used.
   */
  override val feedbackSurveyType: InIdeFeedbackSurveyType<UvSupportFeedbackSurveyConfig> = InIdeFeedbackSurveyType(UvSupportFeedbackSurveyConfig())
}
