/*
 * Holds at most one telephony session per project. createSession builds it through
 * TelephonySessionProvider under a nested lifetime and stores the session with that lifetime in
 * telephonySessionWithLifetime. That pair is mirrored into telephonySession and announced on the
 * project message bus. The pair is cleared when the session lifetime ends, whether through
 * terminateSession or the parent lifetime. joinCall and canJoinCall read the current session to
 * choose between creating one and joining its conference, while adviseOnCount turns user-count
 * changes into a balloon near the join-call button.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.actionSystem.impl.ActionButtonUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.WindowManager
import com.intellij.remoteDev.util.onTerminationOrNow
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.throwIfNotAlive
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.viewNotNull

abstract class TelephonyManager(protected val project: Project) : LifetimedService() {
  companion object {
    fun getInstance(project: Project): TelephonyManager {
      return project.service<TelephonyManager>()
    }

    private val LOG: Logger = logger<TelephonyManager>()
  }

  /**
   * True only outside the new UI; while true, joinCall and canJoinCall never create a session on
   * demand.
   */
  val joinCallOnStart: Boolean
    get() {
      return !ExperimentalUI.isNewUI()
    }

  val shouldShowCallInToolwindow: Boolean
    get() {
      return !ExperimentalUI.isNewUI()
    }

  /**
   * Keeps the session paired with the lifetime that owns it, so terminateSession ends exactly that
   * session; null while no session exists.
   */
  private val telephonySessionWithLifetime: Property<Pair<TelephonySession, LifetimeDefinition>?> = Property(null)
  private val telephonySession: Property<TelephonySession?> = Property(null)
  val telephonySessionView: IPropertyView<TelephonySession?> = telephonySession

  init {
    // For the service lifetime, telephonySession always equals the first element of the pair, or
    // null.
    telephonySessionWithLifetime.flowInto(serviceLifetime, telephonySession) {it?.first}

    // Runs for each non-null pair; listeners get a lifetime that ends when either the pair is
    // replaced or cleared or the session lifetime ends.
    telephonySessionWithLifetime.viewNotNull(serviceLifetime) { lt, sessionAndSessionLt ->
      project.messageBus.syncPublisher(TelephonySessionListener.TOPIC).telephonySessionCreated(lt.intersect(sessionAndSessionLt.second), sessionAndSessionLt.first)
    }
  }

  abstract val userCount: IOptPropertyView<Int>

  fun getSession(): TelephonySession? = telephonySession.value

  protected abstract val jitsiRoomUrl: String?

  fun joinCall() {
    val session = getSession()
    if (session == null) {
      // createSession may still return null (no room url, no provider or a failure), and then
      // nothing happens.
      if (!joinCallOnStart) createSession(serviceLifetime)
      return
    }

    session.joinConference(true)
  }

  fun canJoinCall(): Boolean {
    val session = getSession()
    val conferenceJoined = session?.conferenceJoined?.value == true

    // Example: no session, joinCallOnStart false and a room url present gives true; a session
    // whose conferenceJoined is true gives false.
    return !conferenceJoined && (session != null || !joinCallOnStart && jitsiRoomUrl != null)
  }

  fun terminateSession() {
    val sessionAndSessionLifetime = telephonySessionWithLifetime.value
    sessionAndSessionLifetime?.let { pair ->
      LOG.info("Terminating telephony session")
      // Termination runs the onTerminationOrNow handler registered in createSession, which sets
      // the pair back to null.
      pair.second.terminate()
    }
  }

  // Balloon showing
  fun adviseOnCount() {
    // Shared by every handler set up by this call, so a later count of 0 or a run under the local
    // client id hides the balloon shown earlier.
    var balloon: Balloon? = null
    userCount.adviseWithPrev(serviceLifetime) { prev: Maybe<Int>, currentCountValue: Int ->
      if (currentCountValue == 0 || ClientId.isCurrentlyUnderLocalId) {
        balloon?.hideImmediately()
        balloon = null
      }

      // Empty on the first notification, so a first value of 1 is treated like a change from 0.
      val prevCountValue = prev.asNullable

      // Let's show user a balloon that someone joined the call iff
      // someone else joined an active session
      if (currentCountValue == 1 && (prevCountValue == null || prevCountValue == 0)) {
        val userManager = UserManager.getInstance(project)

        // Subscriptions to every user's isJoinedToCall live on this nested lifetime.
        val lt = serviceLifetime.createNested()
        for (user in userManager.getUsers()) {
          val userProperties = userManager.getUserProperties(user)

          userProperties?.telephonyProperty?.advise(lt) { telephonyProps ->
            telephonyProps?.isJoinedToCall?.advise(lt) { isJoinedToCall ->
              if (isJoinedToCall) {
                // The first user seen joined terminates lt, which stops the remaining
                // subscriptions, so at most one balloon follows each change to 1; callbacks
                // arriving after that return.
                if (lt.isAlive) {
                  lt.terminate()
                  if (user.isMe()) return@advise // for user who joins the call we won't show balloon
                }
                else return@advise
              }
              else return@advise

              // The balloon is anchored to the JoinCallAction button, so without the frame or the
              // button nothing is shown.
              val frame = WindowManager.getInstance().getIdeFrame(project) ?: return@advise
              val component = frame.component
              val callButton = ActionButtonUtil.findActionButtonById(component, "JoinCallAction") ?: return@advise

              // Built under the local client id and disposed together with the service lifetime;
              // its button calls joinCall.
              balloon = ClientId.withExplicitClientId(ClientId.localId) {
                GotItComponentBuilder(CodeWithMeCommonBundle.message("notification.user.joined.call.message", user.name)).run {
                  withHeader(CodeWithMeCommonBundle.message("notification.telephonyEnabled.message"))
                  withButtonLabel(CodeWithMeCommonBundle.message("action.JoinCallAction.text"))
                  onButtonClick { joinCall() }
                  build(serviceLifetime.createNestedDisposable()) {
                    setCloseButtonEnabled(true)
                    setHideOnCloseClick(true)
                  }
                }
              }

              // Forget the balloon once it is closed
              balloon?.addListener(object : JBPopupListener {
                override fun onClosed(event: LightweightWindowEvent) {
                  balloon = null
                }
              })

              balloon?.show(RelativePoint.getSouthOf(callButton), Balloon.Position.below)
            }
          }
        }
      }
    }
  }

  open fun createSession(parentLifetime: Lifetime): TelephonySession? {
    LOG.info("Session creation requested")
    // Without a room url nothing is created or stored.
    val url = jitsiRoomUrl ?: run {
      LOG.info("Didn't get jitsi room url, will not create session")
      return null
    }

    return runCatching {
      val sessionLifetime = parentLifetime.createNested()
      // Throws if the parent lifetime is already terminated; runCatching catches it and null is
      // returned.
      sessionLifetime.throwIfNotAlive()

      val session = TelephonySessionProvider.create(sessionLifetime, project, url)
      if (session == null) {
        LOG.info("Telephony session provider is not available")
        // Ends the unused nested lifetime before returning null from createSession.
        sessionLifetime.terminate()
        return null
      }

      telephonySessionWithLifetime.set(session to sessionLifetime)
      LOG.info("Session created")

      // If the lifetime has already ended, the pair is cleared at once; clearing also ends the
      // lifetime given to message-bus listeners.
      sessionLifetime.onTerminationOrNow {
        telephonySessionWithLifetime.set(null)
      }

      session
    }.getOrElse {
      // Any exception from the provider or from the property update is logged and reported as a
      // null result.
      LOG.error("Failed to create session", it)
      return null
    }
  }
}
