// Stand-in for the IDE platform's ActionUtil: only what this project calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.util.Key;
import java.awt.event.InputEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActionUtil {
  public static final Key<Boolean> SHOW_TEXT_IN_TOOLBAR = Key.create("SHOW_TEXT_IN_TOOLBAR");
  public static final Key<Boolean> HIDE_DROPDOWN_ICON = Key.create("HIDE_DROPDOWN_ICON");

  private ActionUtil() { }

  public static @Nullable AnAction getAction(@NotNull String id) { return ActionManager.getInstance().getAction(id); }

  public static @Nullable ActionGroup getActionGroup(@NotNull String id) {
    return getAction(id) instanceof ActionGroup group ? group : null;
  }

  /** Updates the action and performs it when it is enabled and visible. */
  public static void invokeAction(@NotNull AnAction action, @NotNull DataContext dataContext, @NotNull String place,
                                  @Nullable InputEvent inputEvent, @Nullable Runnable onDone) {
    // The inputEvent argument is never used here: the event is built from the data context alone,
    // whereas the platform's invokeAction carries the input event into the event it performs with.
    AnActionEvent event = AnActionEvent.createFromDataContext(place, action.getTemplatePresentation().clone(), dataContext);
    action.update(event);
    if (event.getPresentation().isEnabledAndVisible()) action.actionPerformed(event);
    if (onDone != null) onDone.run();
  }
}
