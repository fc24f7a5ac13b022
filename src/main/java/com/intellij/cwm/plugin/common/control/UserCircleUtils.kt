/*
 * Chooses which users fill the collaboration circle panel and handles the panel's clicks,
 * tooltips, counts and overflow badge. getUsersForCirclePanel keeps up to three users stable
 * between refreshes while giving priority to the local user (new UI only), the host and the lead.
 * The click helpers switch following through UserManager and log the click to
 * CodeWithMeLifecycleLogger first. The count and badge helpers size the pane and label the users
 * who do not fit.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.statistics.toFusValue
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel

fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val users = userManager.connectedUsers
  // Users from the previous layout stay only if they are still connected or are me, so surviving
  // circles keep their order between refreshes.
  val currentCircles = prevVisibleUsers.filter { isMe(it) || users.contains(it) }
  // There are always three slots, seeded in order from the surviving circles; any slot beyond them
  // starts empty.
  val circles = MutableList<RdUserModel?>(3) { index ->
    if (index < currentCircles.size) currentCircles[index] else null
  }
  var myFreeIndex = 0
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let {
      // Priority users overwrite slots from index 0 onward, whatever a slot held before. Example:
      // prev [A, B], new UI with me M and host H gives [M, H, null].
      circles[myFreeIndex++] = it
    }
  }
  // Host always has preference for the circle
  users.firstOrNull { isHost(it) }?.let {
    circles[myFreeIndex++] = it
  }
  // Find a new slot for the lead if it is not in the circles yet
  userManager.lead.value?.let {
    // The lead is placed only if connected and not already shown, so the lead and the host never
    // take two slots for one person.
    if (!circles.contains(it) && users.contains(it)) {
      circles[myFreeIndex++] = it
    }
  }
  // Filling remaining slots with a free user
  var i = 0
  // Empty slots take the first connected users not yet shown. Occupied slots are skipped without
  // using a user. A user who is already shown is skipped without filling the slot.
  while (myFreeIndex < circles.size && i < users.size) {
    if (circles[myFreeIndex] == null) {
      val user = users[i]
      if (!circles.contains(user)) {
        circles[myFreeIndex++] = user
      }
      i++
    }
    else {
      myFreeIndex++
    }
  }
  // Slots that stay empty are dropped, so the result can hold fewer than three users.
  return circles.filterNotNull()
}

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  // Without a local user, no popup is shown.
  val me = userManager.me.value ?: return
  GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message("action.ForceOthersToFollowAction.text")) {
      userManager.requestOtherToFollow() }
  }
    .withHeader(
      CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message("circle.control.user.state.you")), false))
    .showButton(false)
    .build(project) {
      // The balloon closes on an outside click or once its follow link is used.
      setHideOnClickOutside(true)
      setShowCallout(false)
      setHideOnLinkClick(true)
    }.show(point, Balloon.Position.below)
}


fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  // Clicking the current lead stops following. Clicking anyone else moves the view to that user,
  // then follows them.
  if (userManager.lead.value == user) {
    CodeWithMeLifecycleLogger.onCircleLeftClickStop(user.toFusValue())
    userManager.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleLogger.onCircleLeftClickStart(user.toFusValue())
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleLogger.onCircleRightClick(user.toFusValue())
  JBPopupFactory.getInstance()
    .createActionGroupPopup(CodeWithMeUsersGroup.getName(user), UserManager.getInstance(project).createActionGroup(user),
                            DataManager.getInstance().getDataContext(point.originalComponent), null, false)
    .show(point)
}

fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  return when {
    isMe(user) -> CodeWithMeCommonBundle.message("circle.control.me.tooltip")
    lead == user -> CodeWithMeCommonBundle.message("circle.control.second.tooltip")
    else -> CodeWithMeCommonBundle.message("circle.control.first.tooltip")
  }
}

fun getUserCountForUserPane(userManager: UserManager): Int {
  // In the new UI with a session running, the count is one more than connectedUsers, matching the
  // slot the circle panel gives the local user.
  return if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) userManager.connectedUsers.size + 1
  else userManager.connectedUsers.size
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  // The assert runs only when JVM assertions are enabled.
  assert(moreUsers > 0)
  // Example: 5 gives "+5" and 12 gives "9+", so the badge stays at most two characters.
  return if (moreUsers <= 9) "+${moreUsers}" else "9+"
}
