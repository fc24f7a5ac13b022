// Stand-in for the IDE platform's notification types: only what this project calls.
package com.intellij.notification

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import javax.swing.event.HyperlinkEvent

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: HyperlinkEvent)
}

class NotificationGroup(val displayId: String, val displayType: NotificationDisplayType) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)

  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

/** Told each notification that is shown, on the application's bus. */
interface Notifications {
  fun notify(notification: Notification) {}

  companion object {
    @JvmField
    val TOPIC: Topic<Notifications> = Topic(Notifications::class.java)
  }

  object Bus {
    @JvmStatic
    fun register(groupId: String, defaultDisplayType: NotificationDisplayType) {}

    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) = notification.notify(project)
  }
}

abstract class NotificationAction(text: String?) : AnAction(text) {
  /**
   * Empty here, so performing the action never reaches the two-argument actionPerformed. The
   * platform forwards to it with the event's notification.
   */
  override fun actionPerformed(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  companion object {
    @JvmStatic
    fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action.run()
    }

    @JvmStatic
    fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        notification.expire()
        action.run()
      }
    }
  }
}

open class BrowseNotificationAction(text: String, private val link: String) : NotificationAction(text) {
  override fun actionPerformed(e: AnActionEvent, notification: Notification) = BrowserUtil.browse(link)
}
