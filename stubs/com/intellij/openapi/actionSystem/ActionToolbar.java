// Stand-in for the IDE platform's ActionToolbar: only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.actionSystem.toolbarLayout.ToolbarLayoutStrategy;
import java.awt.Dimension;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActionToolbar {
  Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);

  @NotNull JComponent getComponent();

  void setTargetComponent(@Nullable JComponent component);

  @Nullable JComponent getTargetComponent();

  /**
   * This stub ignores the strategy that setLayoutStrategy is given and always reports
   * NOWRAP_STRATEGY, unlike the platform's toolbar, which keeps and returns the strategy it was
   * set to.
   */
  default void setLayoutStrategy(@NotNull ToolbarLayoutStrategy strategy) { }

  default @NotNull ToolbarLayoutStrategy getLayoutStrategy() { return ToolbarLayoutStrategy.NOWRAP_STRATEGY; }

  void updateActionsAsync();
}
