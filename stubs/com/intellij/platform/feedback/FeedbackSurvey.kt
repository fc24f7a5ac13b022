// Stand-in for the IDE platform's in-IDE feedback surveys: only what this project calls. A survey
// is registered under com.intellij.feedbackSurvey; the host asks whether it is due, shows its
// request notification (with an action that opens the dialog) and records what the config says.
package com.intellij.platform.feedback

import com.intellij.notification.NotificationAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toKotlinLocalDate

abstract class FeedbackSurvey {
  abstract val feedbackSurveyType: InIdeFeedbackSurveyType<*>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FeedbackSurvey> = ExtensionPointName("com.intellij.feedbackSurvey")
  }
}

interface InIdeFeedbackSurveyConfig {
  val surveyId: String
  val requireIdeEAP: Boolean
  val lastDayOfFeedbackCollection: LocalDate

  fun checkIdeIsSuitable(): Boolean

  fun checkExtraConditionSatisfied(project: Project): Boolean

  fun checkExtraConditionSatisfiedForNotification(project: Project): Boolean

  fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification

  fun createFeedbackDialog(project: Project, forTest: Boolean): BlockBasedFeedbackDialog<out SystemDataJsonSerializable>

  fun updateStateAfterNotificationShowed(project: Project)

  fun updateStateAfterDialogClosedOk(project: Project)
}

class InIdeFeedbackSurveyType<T : InIdeFeedbackSurveyConfig>(val config: T) {
  /** Due on [today]: a suitable IDE (the stand-in is no EAP build), collection not over, the config's own conditions. */
  fun isSuitableToShow(project: Project, today: LocalDate = java.time.LocalDate.now().toKotlinLocalDate()): Boolean =
    config.checkIdeIsSuitable() && !config.requireIdeEAP && today <= config.lastDayOfFeedbackCollection &&
    config.checkExtraConditionSatisfied(project)

  fun showNotification(project: Project, forTest: Boolean = false) {
    if (!config.checkExtraConditionSatisfiedForNotification(project)) return
    val notification = config.createNotification(project, forTest)
    notification.addAction(NotificationAction.createSimpleExpiring("Respond") { showFeedbackDialog(project, forTest) })
    notification.notify(project)
    config.updateStateAfterNotificationShowed(project)
  }

  /** Opens the survey's dialog; an answer sent is recorded. */
  fun showFeedbackDialog(project: Project, forTest: Boolean = false) {
    if (config.createFeedbackDialog(project, forTest).showAndGet()) config.updateStateAfterDialogClosedOk(project)
  }
}
