// Stand-in for the call service's session provider (a conference server, not to be had here). A
// session holds the call's state as it is set: joining the conference is what was asked, toggles
// flip their property, and no conference page sends events.
package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.net.URI
import javax.swing.JComponent
import javax.swing.JPanel

class StandInTelephonySessionProvider : TelephonySessionProvider {
  override fun isSupported(): Boolean = true

  override fun createSession(lifetime: Lifetime, project: Project, jitsiRoomUrlString: String): TelephonySession =
    StandInTelephonySession(lifetime, URI(jitsiRoomUrlString))
}

private class StandInTelephonySession(override val lifetime: Lifetime, override val jitsiRoomUrl: URI) : TelephonySession {
  override val cameraEnabled = Property(false)
  override val microphoneEnabled = Property(false)
  override val screenSharingEnabled = Property(false)
  override val userEnabledCamera = Signal<Pair<Boolean, RdUserModel>>()
  override val userEnabledSharing = Signal<Pair<Boolean, RdUserModel>>()
  override val conferenceJoined = Property(false)
  override val connectionFailed = Property(false)
  override val joiningCall = Property(false)
  override val isCallInBrowser = Property(false)
  override val component: JComponent = JPanel()

  override fun toggleMicrophone() = microphoneEnabled.set(!microphoneEnabled.value)

  override fun toggleCamera() = cameraEnabled.set(!cameraEnabled.value)

  override fun toggleScreenSharing() = screenSharingEnabled.set(!screenSharingEnabled.value)

  override fun openDevTools() {}

  override fun startScreenSharingViaBrowser() {}

  override fun joinConference(join: Boolean) = conferenceJoined.set(join)

  override fun isSafariDefaultBrowser(): Boolean = false

  override fun onMessageReceivedNotificationHandler(receivedMessage: String) {}

  override fun onConferenceLeaveHandler() {}

  override fun onConferenceUnloadedHandler() {}

  override fun onPermissionsPromptHandler(parameters: JitsiEventParameters) {}

  override fun onConferenceJoinedHandler(parsedJitsiEvent: JitsiEvent) {}

  override fun trackTypeHandler(jitsiEventParameters: JitsiEventParameters) {}
}
