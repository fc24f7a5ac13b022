/*
 * Decides when PyCharm offers the uv survey, and builds its notification and dialog. The IDE check
 * accepts any PyCharm. The extra check, also used for the notification, passes only from
 * SURVEY_START_DATE on and only when some module's SDK is a uv SDK. The hooks record a shown
 * notification or an OK close in CommonFeedbackSurveyService under UV_SUPPORT_SURVEY_ID, and this
 * class never reads that state back.
 */
package com.intellij.pycharm.pro.surveys.uvSupportSurvey

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.platform.feedback.InIdeFeedbackSurveyConfig
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import com.intellij.platform.feedback.impl.state.CommonFeedbackSurveyService
import com.intellij.util.PlatformUtils
import com.jetbrains.python.sdk.uv.isUv
import kotlinx.datetime.LocalDate

internal class UvSupportFeedbackSurveyConfig : InIdeFeedbackSurveyConfig {
  override val surveyId: String = UV_SUPPORT_SURVEY_ID
  override val requireIdeEAP: Boolean = false
  override val lastDayOfFeedbackCollection: LocalDate = LocalDate(2026, 10, 1)

  override fun checkIdeIsSuitable(): Boolean = PlatformUtils.isPyCharm()

  override fun checkExtraConditionSatisfied(project: Project): Boolean {
    // now() reads the system clock in the default time zone. On the start date itself isBefore is
    // false, so the check goes on.
    if (java.time.LocalDate.now().isBefore(SURVEY_START_DATE)) return false
    // any stops at the first uv module. Modules with no SDK are skipped, and a project with no
    // modules gives false.
    val hasUv = ModuleManager.getInstance(project).modules.any { module ->
      val sdk = ModuleRootManager.getInstance(module).sdk
      sdk != null && sdk.isUv
    }
    return hasUv
  }

  override fun checkExtraConditionSatisfiedForNotification(project: Project): Boolean = checkExtraConditionSatisfied(project)

  override fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification =
    RequestFeedbackNotification(
      UvSupportFeedbackBundle.message("notification.channel"),
      UvSupportFeedbackBundle.message("notification.request.title"),
      UvSupportFeedbackBundle.message("notification.request.text")
    )

  override fun createFeedbackDialog(
    project: Project,
    forTest: Boolean,
  ): BlockBasedFeedbackDialog<out SystemDataJsonSerializable> =
    UvSupportFeedbackDialog(project, forTest)

  override fun updateStateAfterNotificationShowed(project: Project) {
    CommonFeedbackSurveyService.feedbackSurveyShowed(surveyId)
  }

  override fun updateStateAfterDialogClosedOk(project: Project) {
    CommonFeedbackSurveyService.feedbackSurveyAnswerSent(surveyId)
  }
}
