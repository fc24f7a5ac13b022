// Stand-in for the IDE platform's AppLifecycleListener: only what this project calls.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}

  fun appStarted() {}

  fun appClosing() {}

  fun appWillBeClosed(isRestart: Boolean) {}

  companion object {
    @JvmField
    @Topic.AppLevel
    val TOPIC: Topic<AppLifecycleListener> = Topic(AppLifecycleListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)
  }
}
