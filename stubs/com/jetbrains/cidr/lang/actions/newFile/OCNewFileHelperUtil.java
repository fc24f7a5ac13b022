// Stand-in for the C++ language plug-in's OCNewFileHelperUtil: only what this project calls.
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.util.Ref;
import com.intellij.util.ui.FormBuilder;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import org.jetbrains.annotations.NotNull;

public final class OCNewFileHelperUtil {
  /** Empty, or C++ identifiers joined by "::". */
  public static boolean isValidNamespaceName(@NotNull String name) {
    return name.isEmpty() || name.matches("[A-Za-z_][A-Za-z0-9_]*(::[A-Za-z_][A-Za-z0-9_]*)*");
  }

  public static void addTextEdit(OCNewFileActionBase<?>.CreateFileDialog dialog, FormBuilder formBuilder, Ref<String> property,
                                 String defaultValue, String label) {
    JTextField field = new JTextField(defaultValue);
    initPropertyField(dialog, field, property);
    formBuilder.addLabeledComponent(label, field);
  }

  /** The property follows the field's text. */
  public static void initPropertyField(OCNewFileActionBase<?>.CreateFileDialog dialog, JTextField field, Ref<String> property) {
    field.getDocument().addDocumentListener(new DocumentListener() {
      private void changed() {
        property.set(field.getText());
        dialog.validateOkAction();
      }

      @Override
      public void insertUpdate(DocumentEvent e) { changed(); }

      @Override
      public void removeUpdate(DocumentEvent e) { changed(); }

      @Override
      public void changedUpdate(DocumentEvent e) { changed(); }
    });
  }
}
