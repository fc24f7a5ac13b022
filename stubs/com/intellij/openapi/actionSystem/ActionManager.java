// Stand-in for the IDE platform's ActionManager: only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;
import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionManager {
  public static ActionManager getInstance() { return ApplicationManager.getApplication().getService(ActionManager.class); }

  public abstract AnAction getAction(@NotNull String actionId);

  public abstract @Nullable String getId(@NotNull AnAction action);

  public abstract void registerAction(@NotNull String actionId, @NotNull AnAction action);

  public abstract void unregisterAction(@NotNull String actionId);

  /**
   * The horizontal flag is ignored here. The platform lays the toolbar out vertically when it is
   * false.
   */
  public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
    return new ActionToolbarImpl(place, group);
  }
}
