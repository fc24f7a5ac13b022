package com.intellij.lang.puppet.settings.configurable.environment;

import com.intellij.lang.puppet.PuppetBundle;
import com.intellij.lang.puppet.ide.libraries.PuppetEnvironmentGitSynchronizerService;
import com.intellij.lang.puppet.settings.PuppetEnvironmentSettings;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Consumer;
import com.intellij.util.NullableFunction;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PuppetEnvironmentsForm implements PuppetEnvironmentSettings.Holder {
  @NonNls
  private static final String DEFAULT_ENVIRONMENT_NAME = "my_env";
  private static final Pattern ENVIRONMENT_NAME_MATCHER = Pattern.compile("^[A-Za-z0-9_-]+$");
  private static final String COLUMN_NAME_NAME = PuppetBundle.message("settings.environment.table.column.name");
  private static final String COLUMN_NAME_MODULEPATH = PuppetBundle.message("settings.environment.table.column.modulepath");

  @NotNull
  private final Project myProject;

  private JPanel myMainPanel;
  private JComponent myEnvironmentsTablePanel;
  private JBTable myEnvironmentsTable;
  private JBCheckBox mySyncWithVcsCheckBox;

  private MyEnvironmentTableModel myTableModel;

  private boolean mySyncWithVcsDefault = true;

  public PuppetEnvironmentsForm(@NotNull final Project projectArg) {
    myProject = projectArg;

    $$$setupUI$$$();
  }

  private void createUIComponents() {

    myTableModel = new MyEnvironmentTableModel();
    myEnvironmentsTable = createEnvironmentsTable();

    AnActionButtonRunnable addButtonRunnable = new AnActionButtonRunnable() {
      @Override
      public void run(final AnActionButton button) {
        PuppetNewEnvironmentDialog dialog = createNewEnvironmentDialog(-1);
        dialog.show();
      }
    };
    AnActionButtonRunnable removeButtonRunnable = new AnActionButtonRunnable() {
      @Override
      public void run(final AnActionButton button) {
        if (myTableModel.getRowCount() <= 1) {
          return;
        }
        int selectedRow = myEnvironmentsTable.getSelectedRow();
        myTableModel.removeRow(selectedRow);
        myEnvironmentsTable.changeSelection(Math.min(selectedRow, myTableModel.getRowCount() - 1), 0, false, false);
      }
    };
    AnActionButtonRunnable editButtonRunnable = new AnActionButtonRunnable() {
      @Override
      public void run(final AnActionButton button) {
        if (myTableModel.getRowCount() <= 0) {
          return;
        }
        int selectedRow = myEnvironmentsTable.getSelectedRow();
        PuppetNewEnvironmentDialog dialog = createNewEnvironmentDialog(selectedRow);
        dialog.show();
      }
    };

    ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(myEnvironmentsTable)
      .disableUpDownActions()
      .setAddAction(addButtonRunnable)
      .setEditAction(editButtonRunnable)
      .setRemoveAction(removeButtonRunnable);

    myEnvironmentsTablePanel = toolbarDecorator.createPanel();

    boolean canSyncWithGit = isCanSyncWithGit();
    mySyncWithVcsCheckBox = new JBCheckBox();
    mySyncWithVcsCheckBox.setEnabled(canSyncWithGit);
    mySyncWithVcsCheckBox.setSelected(canSyncWithGit);
  }

  private boolean isCanSyncWithGit() {
    if (!PuppetEnvironmentGitSynchronizerService.isInitialized()) {
      return false;
    }
    PuppetEnvironmentGitSynchronizerService gitSynchronizerService = PuppetEnvironmentGitSynchronizerService.getInstance(myProject);
    return gitSynchronizerService != null && gitSynchronizerService.isAbleToSyncWithGit();
  }

  @NotNull
  private JBTable createEnvironmentsTable() {
    JBTable table = new JBTable(myTableModel);

    table.setPreferredScrollableViewportSize(null);
    table.getTableHeader().setReorderingAllowed(false);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    {
      TableColumn column = table.getColumn(COLUMN_NAME_NAME);
      column.setMinWidth(200);
      column.setPreferredWidth(200);
    }
    {
      TableColumn column = table.getColumn(COLUMN_NAME_MODULEPATH);
      column.setMinWidth(400);
      column.setPreferredWidth(400);
    }

    return table;
  }

  @NotNull
  private PuppetNewEnvironmentDialog createNewEnvironmentDialog(final int selectedRow) {
    final Consumer<PuppetEnvironmentSettings.Environment> onOkAction;
    final PuppetEnvironmentSettings.Environment defaultValues;
    final String dialogTitle;

    if (selectedRow == -1) {
      onOkAction = new Consumer<PuppetEnvironmentSettings.Environment>() {
        @Override
        public void consume(final PuppetEnvironmentSettings.Environment environment) {
          myTableModel.addRow(new String[]{
            environment.getName(), environment.getModulepath()
          });
        }
      };
      defaultValues = new PuppetEnvironmentSettings.Environment(calcNewEnvironmentName(),
                                                                PuppetEnvironmentSettings.DEFAULT.getCurrentEnvironment().getModulepath());
      dialogTitle = PuppetBundle.message("settings.environment.dialog.title.new");
    }
    else {
      onOkAction = new Consumer<PuppetEnvironmentSettings.Environment>() {
        @Override
        public void consume(final PuppetEnvironmentSettings.Environment environment) {
          myTableModel.setValueAt(environment.getName(), selectedRow, 0);
          myTableModel.setValueAt(environment.getModulepath(), selectedRow, 1);
        }
      };
      defaultValues = myTableModel.getEnvironment(selectedRow);
      dialogTitle = PuppetBundle.message("settings.environment.dialog.title.edit");
    }

    NullableFunction<String, String> verificationFunction = new NullableFunction<String, String>() {
      @Override
      public String fun(final String name) {
        if (!ENVIRONMENT_NAME_MATCHER.matcher(name).matches()) {
          return PuppetBundle.message("settings.environment.dialog.error.invalid.name");
        }
        if (hasEnvironmentName(name, selectedRow)) {
          return PuppetBundle.message("settings.environment.dialog.error.name.exists");
        }
        return null;
      }
    };
    return new PuppetNewEnvironmentDialog(myProject, dialogTitle, defaultValues, onOkAction, verificationFunction);
  }

  private boolean hasEnvironmentName(@NotNull final String envName, final int rowToSkip) {
    for (int rowN = 0; rowN < myTableModel.getRowCount(); rowN++) {
      if (rowN != rowToSkip) {
        Object nameInRow = myTableModel.getValueAt(rowN, 0);
        if (nameInRow.equals(envName)) {
          return true;
        }
      }
    }
    return false;
  }

  @NotNull
  private String calcNewEnvironmentName() {
    for (int num = 0; ; num++) {
      String candidate = DEFAULT_ENVIRONMENT_NAME + (num == 0 ? "" : num);
      if (!hasEnvironmentName(candidate, -1)) {
        return candidate;
      }
    }
  }

  public JPanel getPanel() {
    return myMainPanel;
  }


  @Override
  @NotNull
  public PuppetEnvironmentSettings getEnvironmentSettings() {
    final List<PuppetEnvironmentSettings.Environment> environmentList = myTableModel.getEnvironmentList();
    final int selectedRow = myEnvironmentsTable.getSelectedRow();
    final String selectedName = selectedRow < 0 ? null : environmentList.get(selectedRow).getName();
    // Where Git sync is unavailable the box is disabled, and the stored choice stays.
    final boolean syncWithVcs = mySyncWithVcsCheckBox.isEnabled() ? mySyncWithVcsCheckBox.isSelected() : mySyncWithVcsDefault;
    return new PuppetEnvironmentSettings(environmentList, selectedName, syncWithVcs);
  }

  @Override
  public void setEnvironmentSettings(@NotNull final PuppetEnvironmentSettings environmentSettings) {
    final List<PuppetEnvironmentSettings.Environment> environmentsList = environmentSettings.getEnvironmentsList();
    final int rowToSelect = environmentsList.indexOf(environmentSettings.getCurrentEnvironment());
    myTableModel.setEnvironmentList(environmentsList);
    myEnvironmentsTable.changeSelection(rowToSelect, 0, false, false);

    mySyncWithVcsCheckBox.setSelected(environmentSettings.isSyncWithVcsBranch() && isCanSyncWithGit());
    mySyncWithVcsDefault = environmentSettings.isSyncWithVcsBranch();
  }

  private static class MyEnvironmentTableModel extends DefaultTableModel {
    public MyEnvironmentTableModel() {
      super(new String[]{COLUMN_NAME_NAME, COLUMN_NAME_MODULEPATH}, 0);
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      return false;
    }

    @NotNull
    public List<PuppetEnvironmentSettings.Environment> getEnvironmentList() {
      final List<PuppetEnvironmentSettings.Environment> result = new ArrayList<PuppetEnvironmentSettings.Environment>(getRowCount());
      for (int rowN = 0; rowN < getRowCount(); rowN++) {
        result.add(getEnvironment(rowN));
      }
      return result;
    }

    @NotNull
    public PuppetEnvironmentSettings.Environment getEnvironment(final int rowNumber) {
      if ((rowNumber < 0) || (rowNumber >= getRowCount())) {
        throw new IndexOutOfBoundsException(rowNumber + " is not in [0, " + getRowCount() + ")");
      }
      return new PuppetEnvironmentSettings.Environment((String)getValueAt(rowNumber, 0), (String)getValueAt(rowNumber, 1));
    }

    public void setEnvironmentList(@NotNull final List<PuppetEnvironmentSettings.Environment> environmentSet) {
      setRowCount(0);

      for (PuppetEnvironmentSettings.Environment environment : environmentSet) {
        addRow(new String[]{
          environment.getName(), environment.getModulepath()
        });
      }
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(mySyncWithVcsCheckBox, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1,
                                                                                            com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER,
                                                                                            com.intellij.uiDesigner.core.GridConstraints.FILL_NONE,
                                                                                            com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED,
                                                                                            com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED,
                                                                                            null, null, null, 0, false));
    final JBLabel label1 = new JBLabel();
    this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("com/intellij/lang/puppet/PuppetBundle").getString("settings.environment.sync.with.vcs.label"));
    myMainPanel.add(label1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1,
                                                                             com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER,
                                                                             com.intellij.uiDesigner.core.GridConstraints.FILL_NONE,
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED,
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED,
                                                                             null, null, null, 0, false));
    myMainPanel.add(new Spacer(), new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1,
                                                                                   com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER,
                                                                                   com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL,
                                                                                   com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                                   com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                                   com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                                   null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(panel1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 3,
                                                                             com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER,
                                                                             com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH,
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                             com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                             null, null, null, 0, false));
    panel1.add(myEnvironmentsTablePanel, BorderLayout.CENTER);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
