// Stand-in for the IDE platform's ActionGroup: only what this project calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
  public static final ActionGroup EMPTY_GROUP = new DefaultActionGroup();
  private boolean myPopup;

  protected ActionGroup() { }

  protected ActionGroup(@Nullable String shortName, boolean popup) {
    super(shortName);
    myPopup = popup;
  }

  protected ActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) { super(text, description, icon); }

  public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

  public boolean isPopup() { return myPopup; }

  public void setPopup(boolean popup) { myPopup = popup; }

  /** A group does nothing when performed; the host shows its children. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) { }
}
