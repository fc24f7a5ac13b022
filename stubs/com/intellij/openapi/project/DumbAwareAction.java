// Stand-in for the IDE platform's DumbAwareAction: only what this project calls.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import java.util.function.Consumer;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
  protected DumbAwareAction() { }

  protected DumbAwareAction(@Nullable String text) { super(text); }

  public static @NotNull DumbAwareAction create(@Nullable Icon icon, @NotNull Consumer<? super AnActionEvent> actionPerformed) {
    DumbAwareAction action = create((String)null, actionPerformed);
    action.getTemplatePresentation().setIcon(icon);
    return action;
  }

  public static @NotNull DumbAwareAction create(@Nullable String text, @NotNull Consumer<? super AnActionEvent> actionPerformed) {
    return new DumbAwareAction(text) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) { actionPerformed.accept(e); }
    };
  }
}
