package com.intellij.cwm.plugin.common.telephony

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.net.URI
import javax.swing.JComponent

/**
 * One call in a Jitsi room, valid only while lifetime is alive. UI and call state are exposed as
 * mutable properties and signals.
 */
interface TelephonySession {
  val lifetime: Lifetime
  val jitsiRoomUrl: URI

  val cameraEnabled: Property<Boolean>
  val microphoneEnabled: Property<Boolean>
  val screenSharingEnabled: Property<Boolean>

  // Signal of pair consisting of camera state and the user
  val userEnabledCamera: Signal<Pair<Boolean, RdUserModel>>
  // Signal of pair consisting of sharing state and the user
  val userEnabledSharing: Signal<Pair<Boolean, RdUserModel>>

  val conferenceJoined: Property<Boolean>
  val connectionFailed: Property<Boolean> // 'true' if there were any exceptions thrown during joining call process
  val joiningCall: Property<Boolean> // 'true' between joinConference(true) and conferenceJoined(true) / connectionFailed(true)
  val isCallInBrowser: Property<Boolean> // 'true' if the call is processed in the browser
  fun toggleMicrophone()
  fun toggleCamera()
  fun toggleScreenSharing()
  fun openDevTools()
  fun startScreenSharingViaBrowser()
  fun joinConference(join: Boolean) // receives current boolean state of conference

  val component: JComponent

  fun isSafariDefaultBrowser(): Boolean

  /**
   * Handlers for events reported by the Jitsi page, taking the message or parsed event data.
   */
  fun onMessageReceivedNotificationHandler(receivedMessage: String)

  fun onConferenceLeaveHandler()

  fun onConferenceUnloadedHandler()

  fun onPermissionsPromptHandler(parameters: JitsiEventParameters)

  fun onConferenceJoinedHandler(parsedJitsiEvent: JitsiEvent)

  fun trackTypeHandler(jitsiEventParameters: JitsiEventParameters)
}
