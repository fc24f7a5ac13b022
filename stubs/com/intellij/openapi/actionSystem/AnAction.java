// Stand-in for the IDE platform's AnAction: only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.DumbAware;
import java.util.function.Supplier;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];
  private final Presentation myTemplatePresentation = new Presentation();

  protected AnAction() { }

  protected AnAction(@Nullable Icon icon) { myTemplatePresentation.setIcon(icon); }

  protected AnAction(@Nullable String text) { myTemplatePresentation.setText(text); }

  /**
   * The supplier is read once into the template text here, whereas the platform keeps it for later
   * reads.
   */
  protected AnAction(@NotNull Supplier<String> text) { myTemplatePresentation.setText(text.get()); }

  protected AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  protected AnAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    this(text.get(), description.get(), icon);
  }

  protected AnAction(@NotNull Supplier<String> text, @Nullable Icon icon) { this(text.get(), null, icon); }

  public final @NotNull Presentation getTemplatePresentation() { return myTemplatePresentation; }

  public final @Nullable String getTemplateText() { return myTemplatePresentation.getText(); }

  public @NotNull ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }

  public void update(@NotNull AnActionEvent e) { }

  public abstract void actionPerformed(@NotNull AnActionEvent e);

  public boolean isDumbAware() { return this instanceof DumbAware; }

  public final void copyFrom(@NotNull AnAction sourceAction) { myTemplatePresentation.copyFrom(sourceAction.getTemplatePresentation()); }
}
