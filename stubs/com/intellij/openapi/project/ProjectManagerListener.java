// Stand-in for the IDE platform's ProjectManagerListener: only what this project calls.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public interface ProjectManagerListener {
  default void projectOpened(@NotNull Project project) { }

  default void projectClosing(@NotNull Project project) { }

  default void projectClosed(@NotNull Project project) { }
}
