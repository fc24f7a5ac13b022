package com.intellij.cwm.plugin.common.telephony

import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Told of each call session of the project, with a lifetime that ends with the session. */
interface TelephonySessionListener {
  fun telephonySessionCreated(lifetime: Lifetime, session: TelephonySession)

  companion object {
    @Topic.ProjectLevel
    @JvmField
    val TOPIC: Topic<TelephonySessionListener> = Topic("Telephony sessions", TelephonySessionListener::class.java)
  }
}
