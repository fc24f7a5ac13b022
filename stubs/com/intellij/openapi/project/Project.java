// Stand-in for the IDE platform's Project: only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project extends ComponentManager {
  @NotNull String getName();

  /** The directory that the project was opened from. */
  @Nullable String getBasePath();

  @Nullable String getProjectFilePath();

  @NotNull String getLocationHash();

  boolean isOpen();

  boolean isInitialized();

  boolean isDefault();
}
