// Stand-in for the IDE platform's DefaultActionGroup: only what this project calls.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new ArrayList<>();

  public DefaultActionGroup() { }

  public DefaultActionGroup(AnAction @NotNull ... actions) { myChildren.addAll(List.of(actions)); }

  public DefaultActionGroup(@NotNull List<? extends AnAction> actions) { myChildren.addAll(actions); }

  public DefaultActionGroup(@Nullable String name, boolean popup) { super(name, popup); }

  public DefaultActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) { super(text, description, icon); }

  public final void add(@NotNull AnAction action) { myChildren.add(action); }

  public final void addAll(AnAction @NotNull ... actions) { myChildren.addAll(List.of(actions)); }

  public final void addAll(@NotNull List<? extends AnAction> actions) { myChildren.addAll(actions); }

  public final void addSeparator() { myChildren.add(Separator.getInstance()); }

  public final void remove(@NotNull AnAction action) { myChildren.remove(action); }

  /** Before or after the child with the given id, else first or last. */
  public final void addAction(@NotNull AnAction action, @NotNull Constraints constraints) {
    int index = -1;
    for (int i = 0; i < myChildren.size(); i++) {
      if (constraints.myRelativeToActionId != null && constraints.myRelativeToActionId.equals(ActionManager.getInstance().getId(myChildren.get(i)))) index = i;
    }
    switch (constraints.myAnchor) {
      case FIRST -> myChildren.add(0, action);
      case BEFORE -> myChildren.add(index < 0 ? myChildren.size() : index, action);
      case AFTER -> myChildren.add(index < 0 ? myChildren.size() : index + 1, action);
      default -> myChildren.add(action);
    }
  }

  public final void removeAll() { myChildren.clear(); }

  public final int getChildrenCount() { return myChildren.size(); }

  public final AnAction @NotNull [] getChildActionsOrStubs() { return myChildren.toArray(AnAction.EMPTY_ARRAY); }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) { return myChildren.toArray(AnAction.EMPTY_ARRAY); }
}
