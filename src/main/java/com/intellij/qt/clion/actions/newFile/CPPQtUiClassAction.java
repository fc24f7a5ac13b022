/*
 * Runs a new-file action that creates a Qt UI class as three files from templates: a C++ source, a
 * header and a .ui form. The nested dialog collects the class name, a file name base, a parent
 * class and an enclosing namespace, and writes them into the outer fields myFilename,
 * myParentClass and myEnclosingNamespace. getNewFileNames builds the three file names from
 * myFilename and the single extension pair that getExtensions returns. setAdditionalProperties
 * turns the same fields into template properties, and getFileTemplate picks a template for each
 * file by its extension. The dialog must therefore fill those fields before names or properties
 * are computed.
 */
package com.intellij.qt.clion.actions.newFile;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.TemplateKindCombo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.FixedComboBoxEditor;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.qt.common.QTCommonIcons;
import com.intellij.qt.common.QtBundle;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.lang.CidrLangBundle;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileActionBase;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileHelperUtil;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileLangBackendHandlerProvider;
import com.jetbrains.cidr.lang.actions.newFile.OCNewFileWithSelectedExtensionAction;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;
import com.jetbrains.cidr.lang.ui.OCListWithEmptyItemHintRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CPPQtUiClassAction extends OCNewFileWithSelectedExtensionAction<CPPQtUiClassAction.MyCreateClassDialog> {
  /**
   * Template names returned by getFileTemplate, one for each of the three generated files.
   */
  @NonNls protected static final String QT_CLASS_TEMPLATE_NAME = "Qt Class.cpp";
  @NonNls protected static final String QT_CLASS_HEADER_TEMPLATE_NAME = "Qt Class Header.h";
  @NonNls protected static final String QT_FORM_UI_TEMPLATE_NAME = "Qt Designer Form.ui";

  /**
   * Property keys that setAdditionalProperties fills for the templates.
   */
  @NonNls protected static final String QT_PARENT_CLASS_PROPERTY = "PARENT_CLASS";
  @NonNls protected static final String QT_USER_BEGIN_NAMESPACE_PROPERTY = "USER_BEGIN_NAMESPACE";
  @NonNls protected static final String QT_USER_END_NAMESPACE_PROPERTY = "USER_END_NAMESPACE";
  @NonNls protected static final String QT_NAMESPACE_SPECIFIER_PROPERTY = "NAMESPACE_SPECIFIER";
  @NonNls protected static final String QT_UI_HEADER_FILENAME_TEMPLATE_PROPERTY = "UI_HEADER_FILENAME";
  @NonNls protected static final String QT_CLASS_DEPENDENT_CONTENT = "CLASS_DEPENDENT_CONTENT";

  @NonNls private static final String NEW_QT_CLASS_HELP_TOPIC_ID = "dialogs.newqtuiclass";

  /**
   * File name base shared by all three files; the file name field's listener rewrites it on every
   * edit.
   */
  @NonNls protected String myFilename = "";
  /**
   * The dialog passes these holders to its editor helpers and reads them back during validation,
   * so they carry user input from the dialog to the properties.
   */
  @NonNls protected Ref<String> myParentClass = new Ref<>("");
  @NonNls protected Ref<String> myEnclosingNamespace = new Ref<>("");

  public CPPQtUiClassAction() {
    super(OCNewFileLangBackendHandlerProvider.getHandler().getFileType(), QtBundle.message("create.cpp.qt.ui.class.title"),
          QtBundle.message("create.cpp.qt.ui.class.description"), QTCommonIcons.QT);
  }

  @Override
  @NotNull
  protected NewFileNames getNewFileNames(String name) {
    // The name argument is ignored; the names come from myFilename. For "myform" with the pair
    // cpp/h, the result is myform.cpp, myform.h and myform.ui.
    LOG.assertTrue(getState() != null, "state");
    LOG.assertTrue(myFilename != null, "name");
    return getNewNames(myFilename, getExtensions(getState().project).get(0));
  }

  @Override
  @NotNull
  protected NewFileNames getNewFileNames(String name, @NotNull PsiFile sampleFile) {
    // Like the overload above, this uses myFilename rather than the passed name.
    LOG.assertTrue(myFilename != null, "name");
    // Without dialog state (see setAdditionalProperties) the project is the sample file's.
    return getNewNames(myFilename, getExtensions(getState() != null ? getState().project : sampleFile.getProject()).get(0));
  }

  @NotNull
  private static NewFileNames getNewNames(@NotNull String name, FileExtensionPair ext) {
    // The form file always gets ".ui", whatever extension pair is chosen.
    return new NewFileNames(name + "." + ext.mySourceExt, name + "." + ext.myHeaderExt, Collections.singletonList(name + ".ui"));
  }

  @Override
  protected boolean isValidName(@NotNull String name) {
    // The class name must pass the Java identifier rule, so names like "1Form" or "My-Form" are
    // rejected.
    return StringUtil.isJavaIdentifier(name);
  }

  @Override
  protected void setAdditionalProperties(Properties properties, String headerExtension, PsiFile sampleFile, Project project) {
    properties.setProperty(QT_PARENT_CLASS_PROPERTY, myParentClass.get());

    // For namespace "ns" this gives "ns::", "namespace ns {" and "} // ns". With no namespace, all
    // three keys are still set, to empty strings.
    if (!myEnclosingNamespace.get().isEmpty()) {
      String enclosingNamespace = myEnclosingNamespace.get();
      properties.setProperty(QT_NAMESPACE_SPECIFIER_PROPERTY, enclosingNamespace + "::");
      properties.setProperty(QT_USER_BEGIN_NAMESPACE_PROPERTY, "namespace " + enclosingNamespace + " {");
      properties.setProperty(QT_USER_END_NAMESPACE_PROPERTY, "} // " + enclosingNamespace);
    }
    else {
      properties.setProperty(QT_NAMESPACE_SPECIFIER_PROPERTY, "");
      properties.setProperty(QT_USER_BEGIN_NAMESPACE_PROPERTY, "");
      properties.setProperty(QT_USER_END_NAMESPACE_PROPERTY, "");
    }

    String headerName;
    // With dialog state the plain overload is used; without it the sample file supplies the
    // project, so sampleFile is then expected to be non-null.
    if (getState() != null) {
      headerName = getNewFileNames(mySelectedName).getHeaderName();
    }
    else {
      assert sampleFile != null;
      headerName = getNewFileNames(mySelectedName, sampleFile).getHeaderName();
    }
    properties.setProperty("HEADER_FILENAME", headerName);

    String uiHeaderName;
    // The ui compiler names the generated header after the form file, so the file name base is
    // used with its own casing. Example: class "MyForm" with file base "myform" gives "ui_myform.h".
    if (mySelectedName.equals(myFilename)) {
      uiHeaderName = "ui_" + mySelectedName + ".h";
    } else {
      uiHeaderName = "ui_" + myFilename + ".h";
    }
    properties.setProperty(QT_UI_HEADER_FILENAME_TEMPLATE_PROPERTY, uiHeaderName);

    // Only a QMainWindow parent gets the extra form XML (central widget, menu bar, status bar);
    // any other parent gets an empty string.
    properties.setProperty(QT_CLASS_DEPENDENT_CONTENT, myParentClass.get().equals(MyCreateClassDialog.myMainWindowClass) ? MyCreateClassDialog.myMainWindowSpecialContent : "");
  }

  @Override
  protected String getFileTemplate(String fileName) {
    // Source is checked first, then header, then ".ui". Any other name trips the assertion, or
    // returns null when assertions are off.
    if (OCFileTypeHelpers.isSourceFile(fileName)) {
      return QT_CLASS_TEMPLATE_NAME;
    } else if (OCFileTypeHelpers.isHeaderFile(fileName)) {
      return QT_CLASS_HEADER_TEMPLATE_NAME;
    } else if (fileName.endsWith(".ui")) {
      return QT_FORM_UI_TEMPLATE_NAME;
    }

    assert false;
    return null;
  }

  @Override
  @NotNull
  protected MyCreateClassDialog createDialog(@NotNull @NlsContexts.Label String defaultName) {
    return new MyCreateClassDialog(defaultName, getHelpId());
  }

  @Override
  @NotNull
  protected List<FileExtensionPair> getExtensions(@NotNull Project project) {
    // Takes the first inherited pair whose source extension the language handler treats as C++.
    FileExtensionPair extensionPair = ContainerUtil.find(super.getExtensions(project),
                                                         (pair) -> OCNewFileLangBackendHandlerProvider.getHandler()
                                                           .isCppFileExtension("." + pair.mySourceExt, project));
    if (extensionPair == null) {
      // Falls back to cpp/h with no naming convention when no inherited pair qualifies.
      extensionPair = new FileExtensionPair("cpp", "h", NamingConventionStyle.NONE);
    }

    // A one-element list, so get(0) in getNewFileNames always finds an entry.
    return Collections.singletonList(extensionPair);
  }

  @Override
  protected void selectResult(@NotNull IdeView view, PsiFile @NotNull [] elements) {
    // Sorting on a boolean key puts false first, so source and form files come before .h files.
    ContainerUtil.sort(elements, Comparator.comparing(file -> file.getName().endsWith(".h")));
    super.selectResult(view, elements);
  }

  @NotNull
  @Override
  protected @NonNls
  String getHelpId() {
    return NEW_QT_CLASS_HELP_TOPIC_ID;
  }

  /**
   * An inner (non-static) class, so its editors write straight into the enclosing action's fields.
   */
  public class MyCreateClassDialog extends CreateFileDialog {
    /**
     * The only entry in the kind combo, which holds no real template.
     */
    @NlsSafe private static final String DUMMY = "Dummy";
    private JTextField myFilenameBaseField;
    private @NotNull @NlsContexts.Label final String myFilenameBaseFieldTitle;
    @NlsSafe private static final String myMainWindowClass = "QMainWindow";
    @NlsSafe private final String[] myAllowedParentClasses = {"QWidget", "QMainWindow", "QDialog"};
    @NlsSafe private static final String myMainWindowSpecialContent =
    "\n    <widget class=\"QWidget\" name=\"centralwidget\"/>\n" +
    "    <widget class=\"QMenuBar\" name=\"menubar\">\n" +
    "      <property name=\"geometry\">\n" +
    "        <rect>\n" +
    "          <x>0</x>\n" +
    "          <y>0</y>\n" +
    "          <width>400</width>\n" +
    "          <height>17</height>\n" +
    "        </rect>\n" +
    "      </property>\n" +
    "    </widget>\n" +
    "    <widget class=\"QStatusBar\" name=\"statusbar\"/>";

    /**
     * True while the file name base follows the class name; a manual edit of the base field sets
     * it false for good.
     */
    private boolean mySyncFilename = true;
    /**
     * Set only while the class name listener writes the base field, so that write is not mistaken
     * for a user edit.
     */
    private boolean myChangedFromCode = false;

    public MyCreateClassDialog(@NlsContexts.Label String defaultName, @Nullable String helpId) {
      super(QtBundle.message("create.cpp.qt.ui.class.title"), defaultName, helpId);
      myFilenameBaseFieldTitle = QtBundle.message("create.cpp.qt.filename.base.title");
      // The holder lives on the action, so a namespace from an earlier dialog would carry over
      // without this reset.
      myEnclosingNamespace.set("");
    }

    @Nullable
    @Override
    protected String collectOkActionErrors() {
      // A blank file name base gives an empty, non-null error, which stops the checks here without
      // a message text.
      if (StringUtil.isEmptyOrSpaces(myFilenameBaseField.getText())) {
        return "";
      }

      String parent = myParentClass.get();
      // The empty combo entry for a custom class fails this check until a name is typed.
      if (!StringUtil.isJavaIdentifier(parent)) {
        return QtBundle.message("create.cpp.qt.ui.invalid.parent.message");
      }

      String namespace = myEnclosingNamespace.get();
      if (!OCNewFileHelperUtil.isValidNamespaceName(namespace)) {
        return CidrLangBundle.message("create.cpp.invalid.namespace.name.message");
      }

      // The inherited checks run only after all of the Qt-specific checks pass.
      return super.collectOkActionErrors();
    }

    @Override
    public void fillGenericControls(FormBuilder formBuilder) {
      super.fillGenericControls(formBuilder);
      // Must run after the inherited controls, because it reads myNameField.
      addFilenameField(formBuilder);
      addParentCombobox(formBuilder);
      OCNewFileHelperUtil.addTextEdit(this, formBuilder, myEnclosingNamespace, "", CidrLangBundle
        .message("create.cpp.enclosing.namespace.title"));
    }

    @Override
    protected void addNameField(FormBuilder formBuilder) {
      addNameField(formBuilder, false);
    }

    private void addFilenameField(FormBuilder formBuilder) {
      myFilenameBaseField = new JTextField();
      // The first copy keeps the class name's casing; lowercasing happens only on later class name
      // edits.
      myFilenameBaseField.setText(myNameField.getText());
      // At least 250 pixels wide, and as tall as the class name field's preferred height.
      myFilenameBaseField.setMinimumSize(new Dimension(250, myNameField.getPreferredSize().height));
      myFilenameBaseField.getDocument().addDocumentListener(new DocumentListener() {
        private void handleChange() {
          validateOkAction();
          // a manual edit of the file name stops it from following the class name
          if (!myChangedFromCode && mySyncFilename) {
            mySyncFilename = false;
          }
          // Runs for code-driven changes too, so myFilename always matches the field text.
          myFilename = myFilenameBaseField.getText();
        }

        @Override
        public void insertUpdate(DocumentEvent event) {
          handleChange();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
          handleChange();
        }

        @Override
        public void changedUpdate(DocumentEvent event) {
          handleChange();
        }
      });

      formBuilder.addLabeledComponent(myFilenameBaseFieldTitle, myFilenameBaseField);

      // The base field is enabled only when the name field is.
      myFilenameBaseField.setEnabled(isNameFieldEnabled());

      myNameField.getDocument().addDocumentListener(new DocumentListener() {
        private void handleChange() {
          if (mySyncFilename) {
            // The finally block resets the flag even if setText throws; otherwise later manual
            // edits would no longer stop the syncing.
            try {
              myChangedFromCode = true;
              // Typing "MyForm" in the class name field gives "myform". The English locale avoids
              // locale-specific case rules.
              myFilenameBaseField.setText(myNameField.getText().toLowerCase(Locale.ENGLISH));
            }
            finally {
              myChangedFromCode = false;
            }
          }
        }

        @Override
        public void insertUpdate(DocumentEvent event) {
          handleChange();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
          handleChange();
        }

        @Override
        public void changedUpdate(DocumentEvent event) {
          handleChange();
        }
      });
    }

    private void addParentCombobox(FormBuilder formBuilder) {
      // An editable combo: the three preset parents, plus an empty entry that is drawn with a
      // custom class hint.
      ComboBox<String> combo = new ComboBox<>();
      FixedComboBoxEditor comboEditor = new FixedComboBoxEditor();
      combo.setEditor(comboEditor);
      combo.setEditable(true);
      combo.setRenderer(new OCListWithEmptyItemHintRenderer(QtBundle.message("create.cpp.qt.custom.class.title")));
      for (@NlsSafe String parentClass: myAllowedParentClasses) {
        combo.addItem(parentClass);
      }
      combo.addItem("");

      JTextField textEdit = (JTextField)comboEditor.getEditorComponent();
      // Ties the combo's editor text to myParentClass.
      OCNewFileHelperUtil.initPropertyField(this, textEdit, myParentClass);
      combo.setSelectedIndex(0);
      // Selecting index 0 and storing it makes QWidget the parent when the user changes nothing.
      myParentClass.set(combo.getItem());

      JPanel panel = new JPanel(new BorderLayout());
      panel.add(combo);
      formBuilder.addLabeledComponent(QtBundle.message("create.cpp.qt.parent.class.title"), panel);
    }

    @Override
    protected void createFileTypesCombo(FormBuilder formBuilder) {
      // The combo gets only the placeholder entry and is not added to the form here.
      myKindCombo = new TemplateKindCombo();
      myKindCombo.addItem(DUMMY, null, DUMMY);
    }

    @Override
    protected @NotNull String getPresentableName(@NotNull FileExtensionPair extensionPair) {
      String presentableName = super.getPresentableName(extensionPair);
      NamingConventionStyle convention = extensionPair.myFileNamingConvention;
      // A pair with a naming convention is shown with the convention after two spaces in brackets;
      // NONE keeps the plain name.
      return convention == NamingConventionStyle.NONE ? presentableName : presentableName + "  [" + convention + "]";
    }
  }
}
