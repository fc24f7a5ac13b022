/*
 * Plugs the full-line completion survey into the in-IDE feedback system by wrapping a new
 * configuration object in an in-IDE survey type.
 */
package com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey

import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.platform.feedback.InIdeFeedbackSurveyType

/**
 * Registers FullLineCompletionFeedbackSurveyConfig as an in-IDE survey.
 */
internal class FullLineCompletionFeedbackSurvey : FeedbackSurvey() {
  override val feedbackSurveyType: InIdeFeedbackSurveyType<FullLineCompletionFeedbackSurveyConfig> =
    InIdeFeedbackSurveyType(FullLineCompletionFeedbackSurveyConfig())
}
