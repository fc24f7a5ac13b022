/*
 * Frontend action that lets the user leave the current telephony call. Its update step shows the
 * action only while a session exists and reports that the conference is joined. Performing it
 * sends joinConference(false) to the session and records the leave event for statistics.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

class LeaveCallAction : AnAction(), DumbAware, ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun actionPerformed(e: AnActionEvent) {
    // Unlike update, this uses getService, which may create the manager; the action stops early if
    // there is no session.
    val session = e.project?.getService(TelephonyManager::class.java)?.getSession() ?: return
    session.joinConference(false)
    CodeWithMeLifecycleLogger.onLeaveCallAtClient(e.project)
  }

  override fun update(e: AnActionEvent) {
    // serviceIfCreated keeps update from creating the manager, so the action stays hidden until
    // some other code has created it.
    val session = e.project?.serviceIfCreated<TelephonyManager>()?.getSession()
    e.presentation.isEnabledAndVisible = session != null && session.conferenceJoined.value
  }
}
