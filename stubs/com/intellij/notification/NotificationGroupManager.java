// Stand-in for the IDE platform's NotificationGroupManager: only what this project calls. The
// groups are those that plugin.xml declares as <notificationGroup id="..." displayType="..."/>.
package com.intellij.notification;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter;
import com.intellij.openapi.extensions.impl.ExtensionPointImpl;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

public final class NotificationGroupManager {
  private static final NotificationGroupManager ourInstance = new NotificationGroupManager();

  public static @NotNull NotificationGroupManager getInstance() { return ourInstance; }

  /** The declared group, or null. */
  public NotificationGroup getNotificationGroup(@NotNull String groupId) {
    ExtensionPointImpl<?> point = (ExtensionPointImpl<?>)ApplicationManager.getApplication().getExtensionArea().getExtensionPoint("com.intellij.notificationGroup");
    for (ExtensionComponentAdapter adapter : point.getAdapters()) {
      Map<String, String> attributes = adapter.getAttributes();
      if (groupId.equals(attributes.get("id"))) {
        return new NotificationGroup(groupId, NotificationDisplayType.valueOf(attributes.getOrDefault("displayType", "BALLOON")));
      }
    }
    return null;
  }
}
