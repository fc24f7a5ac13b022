// Stand-in for the IDE platform's ToolbarDecorator: only what this project calls. The panel holds
// the table in a scroll pane and a row of real buttons, named "Add", "Edit" and "Remove", that run
// the given actions (with no button object). Edit and Remove of a table are enabled only while a
// row is selected.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import org.jetbrains.annotations.NotNull;

public final class ToolbarDecorator {
  private final JComponent myComponent;
  private final Map<String, AnActionButtonRunnable> myActions = new LinkedHashMap<>();

  private ToolbarDecorator(JComponent component) { myComponent = component; }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull JComponent table) { return new ToolbarDecorator(table); }

  public @NotNull ToolbarDecorator disableUpDownActions() { return this; }

  public @NotNull ToolbarDecorator setAddAction(AnActionButtonRunnable action) { myActions.put("Add", action); return this; }

  public @NotNull ToolbarDecorator setEditAction(AnActionButtonRunnable action) { myActions.put("Edit", action); return this; }

  public @NotNull ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) { myActions.put("Remove", action); return this; }

  public @NotNull JPanel createPanel() {
    JPanel buttons = new JPanel();
    myActions.forEach((name, action) -> {
      JButton button = new JButton(name);
      button.setName(name);
      button.addActionListener(e -> action.run(null));
      if (!name.equals("Add") && myComponent instanceof JTable table) {
        button.setEnabled(table.getSelectedRow() >= 0);
        table.getSelectionModel().addListSelectionListener(e -> button.setEnabled(table.getSelectedRow() >= 0));
      }
      buttons.add(button);
    });
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(buttons, BorderLayout.NORTH);
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    return panel;
  }
}
