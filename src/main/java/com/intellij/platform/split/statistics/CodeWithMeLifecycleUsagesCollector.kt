/*
 * Declares one usage-statistics event group and one logging function for each event in it. The
 * user events carry only the client id, in a string field, and are logged with no project. The
 * call and port-forwarding events take an optional project and no fields. The collector returns
 * the same group so the statistics system can find this schema, and the four IDE activities are
 * public so callers can start and finish them.
 */
package com.intellij.platform.split.statistics

import com.intellij.internal.statistic.IdeActivityDefinition
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

/** A session user as the usage statistics know it: by client id only. */
data class CwmFusUserModel(val clientId: String)

/**
 * Counter collector: its events are logged when they happen, not gathered from a state snapshot.
 */
class CodeWithMeLifecycleUsagesCollector : CounterUsagesCollector() {
  override fun getGroup(): EventLogGroup = CodeWithMeLifecycleLogger.GROUP

  object CodeWithMeLifecycleLogger {
    /**
     * Group id and version, together identifying the schema that the events registered below make
     * up.
     */
    val GROUP: EventLogGroup = EventLogGroup("cwm.lifecycle", 1)
    /**
     * The one field every user event shares; the client id is logged into it.
     */
    private val USER = EventFields.String("user", emptyList())
    private val CIRCLE_LEFT_CLICK_START = GROUP.registerEvent("circle.left.click.start", USER)
    private val CIRCLE_LEFT_CLICK_STOP = GROUP.registerEvent("circle.left.click.stop", USER)
    private val CIRCLE_RIGHT_CLICK = GROUP.registerEvent("circle.right.click", USER)
    private val EDITOR_FOLLOWING_LABEL_STOP = GROUP.registerEvent("editor.following.label.stop", USER)
    private val EDITOR_FOLLOWING_LABEL_RESUME = GROUP.registerEvent("editor.following.label.resume", USER)
    /**
     * Registered with no fields, so only the event and its optional project are recorded.
     */
    private val LEAVE_CALL_AT_CLIENT = GROUP.registerEvent("leave.call.at.client")
    private val SHOW_PORT_FORWARDING_WINDOW_FROM_HOST = GROUP.registerEvent("show.port.forwarding.window.from.host")

    /**
     * IDE activities log a start and a finish, so they measure how long something lasted, unlike
     * the one-shot events above.
     */
    val CAMERA_ENABLED: IdeActivityDefinition = GROUP.registerIdeActivity("camera.enabled")
    val MICROPHONE_ENABLED: IdeActivityDefinition = GROUP.registerIdeActivity("microphone.enabled")
    val VOICE_CALL_JOINED: IdeActivityDefinition = GROUP.registerIdeActivity("voice.call.joined")
    val SCREEN_SHARING_ENABLED: IdeActivityDefinition = GROUP.registerIdeActivity("screen.sharing.enabled")

    /**
     * Passing null as the project logs the event at application level, with the client id as the
     * only data.
     */
    fun onCircleLeftClickStart(user: CwmFusUserModel) = CIRCLE_LEFT_CLICK_START.log(null, user.clientId)

    fun onCircleLeftClickStop(user: CwmFusUserModel) = CIRCLE_LEFT_CLICK_STOP.log(null, user.clientId)

    fun onCircleRightClick(user: CwmFusUserModel) = CIRCLE_RIGHT_CLICK.log(null, user.clientId)

    fun onEditorFollowingLabelStop(user: CwmFusUserModel) = EDITOR_FOLLOWING_LABEL_STOP.log(null, user.clientId)

    fun onEditorFollowingLabelResume(user: CwmFusUserModel) = EDITOR_FOLLOWING_LABEL_RESUME.log(null, user.clientId)

    /**
     * project may be null, in which case the event is not tied to any project.
     */
    fun onLeaveCallAtClient(project: Project?) = LEAVE_CALL_AT_CLIENT.log(project)

    fun onShowPortForwardingWindowFromHost(project: Project?) = SHOW_PORT_FORWARDING_WINDOW_FROM_HOST.log(project)
  }
}
