// Stand-in for the IDE platform's ToggleAction: only what this project calls. A click flips the
// state that isSelected reads.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public abstract class ToggleAction extends AnAction {
  public abstract boolean isSelected(@NotNull AnActionEvent e);

  public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

  @Override
  public final void actionPerformed(@NotNull AnActionEvent e) { setSelected(e, !isSelected(e)); }
}
