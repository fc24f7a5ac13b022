/*
 * Shows Jupyter messages to the user as balloon notifications in one of two notification groups or
 * as modal dialogs. showErrorDialog logs a failure and then picks how to show it by exception
 * type. Cancellations other than timeouts are dropped. A missing kernel becomes a balloon when its
 * notebook is open in a Jupyter editor. Every other error opens an exception dialog, which may
 * carry a button that runs the Jupyter settings action. The suspending functions switch to the EDT
 * before touching Swing, while the plain ones show UI directly and expect their caller to be on
 * the EDT.
 */
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterExecutionException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelDoesNotExistsException
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterLoginException
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.whenPropertyChanged
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.impl.CollapsibleTitledSeparatorImpl

import java.awt.BorderLayout
import java.awt.event.ActionEvent
import java.util.concurrent.CancellationException

import javax.swing.AbstractAction
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

import org.jetbrains.annotations.Nls

object JupyterNotification {
  /**
   * Resolved on first use and cached, whereas JUPYTER_NOTIFICATION_GROUP is looked up by id again
   * on every access.
   */
  private val JUPYTER_RFS_NOTIFICATION_GROUP: NotificationGroup by lazy {
    NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Remote Notifications")
  }

  val JUPYTER_NOTIFICATION_GROUP: NotificationGroup
    get() = NotificationGroupManager.getInstance().getNotificationGroup("Jupyter Server (Tool Window)")

  /**
   * The displayId is attached unchanged, so the same id given twice yields notifications with the
   * same display id.
   */
  fun notifyInfo(project: Project, @Nls message: String, displayId: String) {
    JUPYTER_NOTIFICATION_GROUP
      .createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
      .notify(project)
  }

  fun notifyRfsInfo(project: Project, @Nls message: String, displayId: String) {
    JUPYTER_RFS_NOTIFICATION_GROUP
      .createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
      .notify(project)
  }

  /**
   * Error balloon in the remote group, with up to two actions added in this order: the settings
   * action when requested, then a button that opens the exception details when a throwable is
   * given.
   */
  fun notifyRfsError(
    project: Project,
    @Nls message: String,
    displayId: String,
    suggestToOpenSettings: Boolean,
    throwable: Throwable? = null
  ) {
    JUPYTER_RFS_NOTIFICATION_GROUP
      .createNotification(message, NotificationType.ERROR)
      .setDisplayId(displayId)
      .apply {
        if (suggestToOpenSettings) {
          // getAction yields null when no action has this id, and then the settings link is simply
          // left out.
          ActionUtil.getAction("OpenJupyterSettingsAction")?.let(::addAction)
        }

        if (throwable != null) {
          val action = JupyterBundle.message("notification.content.show.exception.action")
          // Clicking opens the full exception dialog without a settings button and expires this
          // notification, so its actions cannot be used again.
          addAction(DumbAwareAction.create(action) {
            showExceptionDialog(project, throwable, false)
            expire()
          })
        }
      }
      .notify(project)
  }

  /**
   * Every error is logged before dispatch. Branch order matters: TimeoutCancellationException is a
   * CancellationException, so it must be matched first or timeouts would be dropped silently.
   */
  suspend fun showErrorDialog(project: Project?, e: Throwable) {
    thisLogger().warn("Jupyter Connection Error", e)
    when (e) {
      // Timeouts are reported, any other cancellation is ignored
      is TimeoutCancellationException -> showExceptionDialogAsync(project, e, false)
      is CancellationException -> {}
      is JupyterKernelDoesNotExistsException -> {
        // The lookup uses the notebook file's originFile. When the project or that file is null,
        // no editor is found and the error falls through to the dialog.
        val jupyterFileEditor = getJupyterFileEditor(project, e.notebookVirtualFile?.originFile)
        displayServerMessage(
          jupyterFileEditor,
          JupyterBundle.message("Jupyter.kernel.does.not.exist.balloon.message"),
          e.message,
          project,
          e
        )
      }
      is JupyterExecutionException -> {
        // customShowErrorToUser reports whether it already showed something. Only when it did not
        // does the generic dialog open, here with the default settings button.
        val customErrorIsShown = e.customShowErrorToUser()
        if (!customErrorIsShown)
          showExceptionDialogAsync(project, e)
      }
      is JupyterRestClientErrorResponseException -> showExceptionDialogAsync(project, e, showSettingsAction = false)
      is JupyterLoginException -> showExceptionDialogAsync(project, e, true)
      else -> showExceptionDialogAsync(project, e, false)
    }
  }

  suspend fun showErrorMessageDialog(project: Project?, @NlsContexts.DialogMessage message: String) {
    withContext(Dispatchers.EDT) {
      Messages.showErrorDialog(project, message, JupyterBundle.message("notification.title.jupyter"))
    }
  }

  /**
   * Shows a balloon only when the notebook is open in a Jupyter editor. Otherwise it shows the
   * exception dialog.
   */
  private suspend fun displayServerMessage(
    jupyterFileEditor: JupyterFileEditor?,
    @NlsContexts.DialogMessage balloonMessage: String,
    @NlsContexts.DialogMessage dialogMessage: String?,
    project: Project?,
    exception: Throwable
  ) {
    withContext(Dispatchers.EDT) {
      if (jupyterFileEditor != null) {
        JUPYTER_NOTIFICATION_GROUP.createNotification(balloonMessage, NotificationType.ERROR).notify(project)
      }
      else {
        showExceptionDialogAsync(project, exception, false)
      }
    }
  }

  private suspend fun showExceptionDialogAsync(project: Project?, throwable: Throwable, showSettingsAction: Boolean = true) {
    withContext(Dispatchers.EDT) {
      showExceptionDialog(project, throwable, showSettingsAction)
    }
  }

  /**
   * Builds a modal dialog with the readable error text at the top and a collapsible stack trace
   * below it, collapsed at first. The throwable is logged here too, so a path through
   * showErrorDialog logs it twice.
   */
  internal fun showExceptionDialog(project: Project?, throwable: Throwable, showSettingsAction: Boolean = true) {
    thisLogger().warn("Jupyter error dialog", throwable)
    val stack = createStackPanel(throwable.stackTraceToString())
    val dialogBuilder = DialogBuilder(project)
    val contentPanel = JPanel(BorderLayout()).apply {
      add(panel { row { text(throwable.toPresentableText()) } }, BorderLayout.NORTH)
      add(JPanel(BorderLayout()).apply {
        val separator = CollapsibleTitledSeparatorImpl(JupyterBundle.message("exception.dialog.stacktrace.title")).apply {
          expanded = false
        }
        add(separator, BorderLayout.NORTH)
        add(stack, BorderLayout.CENTER)
        // Hidden at first to match the collapsed separator. The listener below then keeps
        // visibility and expansion in step.
        stack.isVisible = false
        // The stack trace is shown only while the separator is expanded
        separator.expandedProperty.whenPropertyChanged {
          stack.isVisible = separator.expanded
          // Repacking resizes the dialog so it grows or shrinks as the trace appears or
          // disappears.
          dialogBuilder.dialogWrapper.pack()
        }
      })
    }
    dialogBuilder.addOkAction()
    if (showSettingsAction) {
      // The double bang throws if the action is not registered, unlike notifyRfsError, which
      // quietly skips it.
      val jupyterSettingsAction = ActionUtil.getAction("OpenJupyterSettingsAction")!!
      // Falls back to the cancel button's label when the action has no template text.
      val actionText = jupyterSettingsAction.getTemplatePresentation().text ?: Messages.getCancelButton()
      val settingsAction = object : AbstractAction(actionText) {
        override fun actionPerformed(e: ActionEvent?) {
          // The data context carries only the project, which may be null.
          val dataContext = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
          ActionUtil.invokeAction(jupyterSettingsAction, dataContext, ActionPlaces.UNKNOWN, null, null)
        }
      }
      dialogBuilder.addAction(settingsAction)
    }
    dialogBuilder.setCenterPanel(contentPanel)
    dialogBuilder.setTitle(JupyterBundle.message("notification.title.jupyter"))
    dialogBuilder.show()
  }

  /**
   * The text area is sized to 8 rows by 50 columns and does not wrap. The caret is set to 0 so the
   * scroll pane opens at the top of the trace.
   */
  fun createStackPanel(stackTrace: String): JScrollPane {
    val stackEditor = JTextArea().apply {
      lineWrap = false
      text = stackTrace
      caretPosition = 0
      rows = 8
      columns = 50
    }
    return ScrollPaneFactory.createScrollPane(stackEditor, true)
  }

  private fun getJupyterFileEditor(project: Project?, originalFile: VirtualFile?): JupyterFileEditor? {
    return if (project != null && originalFile != null)
      // Returns the first JupyterFileEditor among the editors open for the file, or null when the
      // file is not open in one.
      FileEditorManager.getInstance(project).getAllEditors(originalFile).filterIsInstance<JupyterFileEditor>().firstOrNull()
    else
      null
  }

  /**
   * Shown without a project, so the dialog is not tied to any project window.
   */
  suspend fun showReconnectedKernelIdle(filename: String) {
    withContext(Dispatchers.EDT) {
      Messages.showInfoMessage(
        JupyterBundle.message("notification.reconnected.kernel.idle.message", filename),
        JupyterBundle.message("notification.title.jupyter")
      )
    }
  }

  suspend fun showReconnectedKernelBusy(filename: String) {
    withContext(Dispatchers.EDT) {
      Messages.showInfoMessage(
        JupyterBundle.message("notification.reconnected.kernel.busy.message", filename),
        JupyterBundle.message("notification.title.jupyter")
      )
    }
  }

  /**
   * Not suspending and does no EDT switch, unlike the reconnect messages above, so callers must
   * already be on the EDT.
   */
  fun notifyDisconnect(project: Project?, connectionName: String) {
    Messages.showInfoMessage(
      project,
      JupyterBundle.message("notification.disconnected.message", connectionName),
      JupyterBundle.message("notification.disconnected.title")
    )
  }
}
