package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.OptProperty

/**
 * The project's call: its room is the one the system property cwm.telephony.room.url names.
 */
class TelephonyManagerImpl(project: Project) : TelephonyManager(project) {
  override val userCount: OptProperty<Int> = OptProperty()

  override val jitsiRoomUrl: String?
    get() = System.getProperty("cwm.telephony.room.url")
}
