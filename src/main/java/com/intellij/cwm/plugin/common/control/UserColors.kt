package com.intellij.cwm.plugin.common.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

/** Each user keeps one color of the palette, chosen by the user's client id. */
private val USER_COLORS = listOf(Color(0x3574F0), Color(0x5FB865), Color(0xE08855), Color(0x9F6BD6), Color(0xD65A8E), Color(0x3FA9A3))

fun getBackgroundColor(user: RdUserModel): Color = USER_COLORS[Math.floorMod(user.userId.clientIdValue.hashCode(), USER_COLORS.size)]

fun getFollowingForeground(user: RdUserModel): Color = Color.WHITE

fun getFollowingLinkColor(user: RdUserModel): Color = Color.WHITE
