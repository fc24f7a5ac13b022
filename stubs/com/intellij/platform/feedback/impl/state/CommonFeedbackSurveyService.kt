// Stand-in for the IDE platform's survey state: only what this project calls. How often each
// survey was shown and whether it was answered, kept in the application's properties.
package com.intellij.platform.feedback.impl.state

import com.intellij.ide.util.PropertiesComponent

object CommonFeedbackSurveyService {
  private fun properties() = PropertiesComponent.getInstance()

  @JvmStatic
  fun feedbackSurveyShowed(surveyId: String) =
    properties().setValue("feedback.survey.$surveyId.shows", getNumberShowsOfFeedbackSurvey(surveyId) + 1, 0)

  @JvmStatic
  fun feedbackSurveyAnswerSent(surveyId: String) = properties().setValue("feedback.survey.$surveyId.answered", true)

  @JvmStatic
  fun getNumberShowsOfFeedbackSurvey(surveyId: String): Int = properties().getInt("feedback.survey.$surveyId.shows", 0)

  @JvmStatic
  fun checkIsFeedbackSurveyAnswerSent(surveyId: String): Boolean = properties().getBoolean("feedback.survey.$surveyId.answered")
}
