/*
 * Decides whether free PyCharm users get the full line completion survey, and builds its
 * notification and dialog. The IDE check and the extra check share isPyCharmFree, which means
 * PyCharm with the ultimate plugin disabled. The extra check also needs full line completion
 * enabled in settings, a recorded use in the usage state service, and no earlier show or answer.
 * Both update hooks write to the CommonFeedbackSurveyService state, keyed by surveyId, that the
 * earlier-show check reads back.
 */
package com.intellij.pycharm.pro.surveys.fullLineCompletionSurvey

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.InIdeFeedbackSurveyConfig
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import com.intellij.platform.feedback.impl.state.CommonFeedbackSurveyService
import com.intellij.util.PlatformUtils
import kotlinx.datetime.LocalDate
import org.jetbrains.completion.full.line.settings.FullLineSettings

internal class FullLineCompletionFeedbackSurveyConfig : InIdeFeedbackSurveyConfig {
  override val surveyId: String = "pycharm_full_line_completion_free_survey"
  override val requireIdeEAP: Boolean = false
  override val lastDayOfFeedbackCollection: LocalDate = LocalDate(2027, 1, 1)

  override fun checkIdeIsSuitable(): Boolean = isPyCharmFree()

  override fun checkExtraConditionSatisfied(project: Project): Boolean {
    // The checks run left to right and stop at the first false, so once the survey has been shown
    // or answered, the settings and usage services are not queried.
    return isPyCharmFree() &&
           !wasSurveyAlreadyRequestedOrAnswered() &&
           FullLineSettings.getInstance().isEnabled &&
           FullLineCompletionSurveyFusStateService.getInstance().isFullLineCompletionUsed
  }

  /**
   * The notification is gated by exactly the same conditions as the dialog.
   */
  override fun checkExtraConditionSatisfiedForNotification(project: Project): Boolean = checkExtraConditionSatisfied(project)

  /**
   * project and forTest are ignored, and all three texts come from fixed bundle keys.
   */
  override fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification {
    return RequestFeedbackNotification(
      FullLineCompletionFeedbackBundle.message("notification.channel"),
      FullLineCompletionFeedbackBundle.message("notification.request.title"),
      FullLineCompletionFeedbackBundle.message("notification.request.text"),
    )
  }

  override fun createFeedbackDialog(
    project: Project,
    forTest: Boolean,
  ): BlockBasedFeedbackDialog<out SystemDataJsonSerializable> {
    return FullLineCompletionFeedbackDialog(project, forTest)
  }

  override fun updateStateAfterNotificationShowed(project: Project) = CommonFeedbackSurveyService.feedbackSurveyShowed(surveyId)

  override fun updateStateAfterDialogClosedOk(project: Project) = CommonFeedbackSurveyService.feedbackSurveyAnswerSent(surveyId)

  private fun isPyCharmFree(): Boolean =
    PlatformUtils.isPyCharm() && PluginManagerCore.isDisabled(PluginManagerCore.ULTIMATE_PLUGIN_ID)

  // True if the survey was already answered or shown at least once.
  private fun wasSurveyAlreadyRequestedOrAnswered(): Boolean =
    CommonFeedbackSurveyService.checkIsFeedbackSurveyAnswerSent(surveyId) ||
    CommonFeedbackSurveyService.getNumberShowsOfFeedbackSurvey(surveyId) > 0
}
