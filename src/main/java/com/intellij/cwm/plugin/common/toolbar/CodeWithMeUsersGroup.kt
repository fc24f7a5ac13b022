package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.jetbrains.codeWithMe.model.RdUserModel

/** An action of the collaboration session's toolbar and menus. */
abstract class CWMAction(text: String? = null) : AnAction(text), DumbAware

/** How the session's users are named in its menus. */
object CodeWithMeUsersGroup {
  fun getName(user: RdUserModel): String = user.name

  fun getAdditionText(user: RdUserModel, text: String): String = "($text)"

  fun getNameWithInfo(user: RdUserModel, additionText: String, isHtml: Boolean): String =
    if (isHtml) "<html>${getName(user)} <i>$additionText</i></html>" else "${getName(user)} $additionText"
}

/** A user's menu: follow the user, or stop following the one followed. */
fun UserManager.createActionGroup(user: RdUserModel): ActionGroup {
  val following = lead.value == user
  return DefaultActionGroup(object : CWMAction(CodeWithMeCommonBundle.message(if (following) "action.stop" else "action.follow")) {
    override fun actionPerformed(e: AnActionEvent) = if (following) stopFollowingOrSync() else startFollowing(user)
  })
}
