// Stand-in for the IDE platform's Separator: only what this project calls.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public final class Separator extends AnAction {
  private static final Separator ourInstance = new Separator();

  public static @NotNull Separator getInstance() { return ourInstance; }

  public static @NotNull Separator create() { return ourInstance; }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) { }
}
