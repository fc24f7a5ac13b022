/*
 * Turns telephony session flags into structured statistics activities. When a session is created,
 * each of the four flags (camera, microphone, joined conference, screen sharing) is watched for
 * the session's lifetime. Each time a flag turns true, an activity starts under a nested lifetime
 * and finishes when that lifetime ends. A flag that toggles several times therefore records
 * several separate activities.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.telephony.TelephonySession
import com.intellij.cwm.plugin.common.telephony.TelephonySessionListener
import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenTrue

class TelephonySessionStatisticsListener(val project: Project) : TelephonySessionListener {
  companion object {
    private val logger = Logger.getInstance(TelephonySessionStatisticsListener::class.java)
  }

  override fun telephonySessionCreated(lifetime: Lifetime, session: TelephonySession) {
    // The lifetime passed to each handler ends when the flag turns false again or when the session
    // lifetime ends, whichever comes first.
    session.cameraEnabled.whenTrue(lifetime) { lt ->
      statisticsHandler(lt, CodeWithMeLifecycleLogger.CAMERA_ENABLED)
    }
    session.microphoneEnabled.whenTrue(lifetime) { lt ->
      statisticsHandler(lt, CodeWithMeLifecycleLogger.MICROPHONE_ENABLED)
    }
    session.conferenceJoined.whenTrue(lifetime) { lt ->
      statisticsHandler(lt, CodeWithMeLifecycleLogger.VOICE_CALL_JOINED)
    }
    session.screenSharingEnabled.whenTrue(lifetime) { lt ->
      statisticsHandler(lt, CodeWithMeLifecycleLogger.SCREEN_SHARING_ENABLED)
    }
  }

  // Starts the activity while the lifetime is alive and finishes it on termination
  private fun statisticsHandler(lifetime: Lifetime, activity: IdeActivityDefinition) {
    // The opening block sets this and the closing block reads it, so both blocks share the same
    // activity.
    var statisticsActivity: StructuredIdeActivity? = null
    lifetime.bracketIfAlive(
      {
        statisticsActivity = activity.started(project)
      },
      {
        // A missing activity is only logged as a warning; finished is skipped and nothing is
        // thrown during lifetime termination.
        if (statisticsActivity == null) {
          logger.warn("Cwm telephony statistics has issue. Statistics activity is 'null'.")
        }
        statisticsActivity?.finished()
      }
    )
  }
}
