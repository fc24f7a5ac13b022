// Stand-in for the IDE platform's smart mode transition phases: only what this project calls.
package com.intellij.internal.statistic

import com.intellij.util.messages.Topic

enum class SmartModeTransitionPhase { PLUGINS_LOADED }

interface SmartModeTransitionPhaseListener {
  fun phaseStarted(phase: SmartModeTransitionPhase) {}

  fun phaseFinished(phase: SmartModeTransitionPhase) {}

  companion object {
    @JvmField
    val TOPIC: Topic<SmartModeTransitionPhaseListener> = Topic(SmartModeTransitionPhaseListener::class.java)
  }
}
