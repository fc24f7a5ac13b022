/*
 * Edits one Puppet environment in a dialog whose two text fields are prefilled from the given
 * defaults. The name check runs on each validation with the trimmed name, and OK stays blocked
 * while the check returns text. On OK, the trimmed values go to the callback as a new environment
 * before the dialog closes.
 */
package com.intellij.lang.puppet.settings.configurable.environment;

import com.intellij.lang.puppet.PuppetBundle;
import com.intellij.lang.puppet.settings.PuppetEnvironmentSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.util.Consumer;
import com.intellij.util.NullableFunction;
import com.intellij.util.ui.FormBuilder;
import javax.swing.JComponent;
import javax.swing.JTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks for the name and modulepath of an environment; the name must pass the verification, which gives the error text or null. */
public class PuppetNewEnvironmentDialog extends DialogWrapper {
  private final JTextField myNameField;
  private final JTextField myModulepathField;
  private final Consumer<PuppetEnvironmentSettings.Environment> myOnOkAction;
  private final NullableFunction<String, String> myNameVerification;

  public PuppetNewEnvironmentDialog(@NotNull Project project, @NotNull String title,
                                    @NotNull PuppetEnvironmentSettings.Environment defaultValues,
                                    @NotNull Consumer<PuppetEnvironmentSettings.Environment> onOkAction,
                                    @NotNull NullableFunction<String, String> nameVerification) {
    // True lets this dialog be the parent of other dialogs.
    super(project, true);
    myNameField = new JTextField(defaultValues.getName());
    myModulepathField = new JTextField(defaultValues.getModulepath());
    myOnOkAction = onOkAction;
    myNameVerification = nameVerification;
    setTitle(title);
    // init() must come after the fields and the title are set, because it builds the center panel
    // from those fields.
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return FormBuilder.createFormBuilder()
      .addLabeledComponent(PuppetBundle.message("settings.environment.dialog.name.label"), myNameField)
      .addLabeledComponent(PuppetBundle.message("settings.environment.dialog.modulepath.label"), myModulepathField)
      .getPanel();
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    // Only the name is checked, so the modulepath may be anything, even empty. The error is
    // attached to the name field.
    String error = myNameVerification.fun(myNameField.getText().trim());
    return error == null ? null : new ValidationInfo(error, myNameField);
  }

  @Override
  protected void doOKAction() {
    // The callback runs before super closes the dialog, so if the callback throws, the dialog
    // stays open.
    myOnOkAction.consume(new PuppetEnvironmentSettings.Environment(myNameField.getText().trim(), myModulepathField.getText().trim()));
    super.doOKAction();
  }
}
