// Stand-in for the collaboration session's users: only what this project calls. No session runs
// here: the connected users are those added to connectedUsers; following a user makes it the lead,
// and there is no remote editor to jump to or to make follow.
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TelephonyProperties {
  val isJoinedToCall: Property<Boolean> = Property(false)
}

class UserProperties {
  val telephonyProperty: Property<TelephonyProperties?> = Property(null)
}

@Service(Service.Level.PROJECT)
class UserManager {
  /** The other users of the session. */
  val connectedUsers: MutableList<RdUserModel> = CopyOnWriteArrayList()
  val me: Property<RdUserModel?> = Property(null)
  val lead: Property<RdUserModel?> = Property(null)
  val sessionEnabled: Property<Boolean> = Property(false)
  private val properties = ConcurrentHashMap<RdUserModel, UserProperties>()

  fun getUsers(): List<RdUserModel> = listOfNotNull(me.value) + connectedUsers

  fun getUserProperties(user: RdUserModel): UserProperties? = properties.computeIfAbsent(user) { UserProperties() }

  fun startFollowing(user: RdUserModel) = lead.set(user)

  fun stopFollowingOrSync() = lead.set(null)

  fun jumpTo(user: RdUserModel) {}

  fun requestOtherToFollow() {}

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserManager = project.service()
  }
}

fun isMe(user: RdUserModel): Boolean = user.userId.clientIdValue == ClientId.localId.value

@JvmName("isMeExtension")
fun RdUserModel.isMe(): Boolean = isMe(this)

fun isHost(user: RdUserModel): Boolean = user.isHost
