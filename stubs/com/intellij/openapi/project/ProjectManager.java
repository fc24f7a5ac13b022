// Stand-in for the IDE platform's ProjectManager: only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);

  public static @NotNull ProjectManager getInstance() { return ApplicationManager.getApplication().getService(ProjectManager.class); }

  public static @Nullable ProjectManager getInstanceIfCreated() { return ApplicationManager.getApplication().getServiceIfCreated(ProjectManager.class); }

  public abstract Project @NotNull [] getOpenProjects();

  public abstract @NotNull Project getDefaultProject();

  public abstract boolean closeAndDispose(@NotNull Project project);
}
