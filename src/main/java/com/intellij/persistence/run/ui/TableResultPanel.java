package com.intellij.persistence.run.ui;

import com.intellij.openapi.actionSystem.DataKey;
import javax.swing.JPanel;
import org.jetbrains.annotations.Nullable;

/**
 * The panel that shows the result table of a query run; it hands itself to its toolbar's actions under
 * {@link #TABLE_PANEL_KEY}.
 */
public class TableResultPanel extends JPanel {
  public static final DataKey<TableResultPanel> TABLE_PANEL_KEY = DataKey.create("TABLE_PANEL_KEY");

  private final @Nullable String myQueryText;

  public TableResultPanel(@Nullable String queryText) {
    myQueryText = queryText;
  }

  public @Nullable String getQueryText() {
    return myQueryText;
  }
}
