// Stand-in for the IDE platform's Notification: only what this project calls.
// notify() prints the notification (type, title, content, actions) to standard output and tells
// Notifications.TOPIC.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Notification {
  private final String myGroupId;
  private String myTitle;
  private String myContent;
  private final NotificationType myType;
  private final List<AnAction> myActions = new ArrayList<>();
  private @Nullable NotificationListener myListener;
  private @Nullable Icon myIcon;
  private boolean myExpired;
  private @Nullable String myDisplayId;

  public Notification(@NotNull String groupId, @NotNull String content, @NotNull NotificationType type) {
    this(groupId, "", content, type);
  }

  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  public Notification(@NotNull String groupId, @NotNull String title, @NotNull String content, @NotNull NotificationType type,
                      @Nullable NotificationListener listener) {
    this(groupId, title, content, type);
    myListener = listener;
  }

  public @NotNull String getGroupId() { return myGroupId; }

  public @NotNull String getTitle() { return myTitle; }

  public @NotNull Notification setTitle(@Nullable String title) {
    myTitle = title == null ? "" : title;
    return this;
  }

  public @NotNull String getContent() { return myContent; }

  public @NotNull Notification setContent(@Nullable String content) {
    myContent = content == null ? "" : content;
    return this;
  }

  public @NotNull NotificationType getType() { return myType; }

  public @Nullable Icon getIcon() { return myIcon; }

  public @NotNull Notification setIcon(@Nullable Icon icon) {
    myIcon = icon;
    return this;
  }

  public @NotNull Notification addAction(@NotNull AnAction action) {
    myActions.add(action);
    return this;
  }

  public @NotNull List<AnAction> getActions() { return myActions; }

  public @Nullable NotificationListener getListener() { return myListener; }

  public @NotNull Notification setListener(@NotNull NotificationListener listener) {
    myListener = listener;
    return this;
  }

  /**
   * The flag is ignored here, while the platform's Notification records it.
   */
  public @NotNull Notification setImportant(boolean important) { return this; }

  public @NotNull Notification setDisplayId(@NotNull String displayId) {
    myDisplayId = displayId;
    return this;
  }

  public @Nullable String getDisplayId() { return myDisplayId; }

  public boolean isExpired() { return myExpired; }

  public void expire() { myExpired = true; }

  /**
   * This stub only prints the notification and publishes it on the bus. The platform shows it in
   * the IDE.
   */
  public void notify(@Nullable Project project) {
    StringBuilder text = new StringBuilder("[notification " + myType + "] ");
    if (!myTitle.isEmpty()) text.append(myTitle).append(": ");
    text.append(myContent);
    for (AnAction action : myActions) text.append("\n  action: ").append(action.getTemplatePresentation().getText());
    System.out.println(text);
    Application application = ApplicationManager.getApplication();
    if (application != null) application.getMessageBus().syncPublisher(Notifications.TOPIC).notify(this);
  }
}
