// Stand-in for the C++ language plug-in's new-file framework: only what this project calls.
// The action asks its dialog (DialogWrapper: fields from standard input) for a name, creates the
// files that getNewFileNames gives in the chosen directory (the launcher's file, or its folder),
// each from the file template that getFileTemplate names: the class-path resource
// fileTemplates/internal/<template>.ft with each ${PROPERTY} replaced; then selects the result in
// the view (printed).
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.ide.IdeView;
import com.intellij.ide.actions.TemplateKindCombo;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCNewFileActionBase<D extends OCNewFileActionBase.CreateFileDialog> extends AnAction {
  protected static final Logger LOG = Logger.getInstance(OCNewFileActionBase.class);
  private static final Pattern PROPERTY = Pattern.compile("\\$\\{([A-Z_]+)}");

  protected String mySelectedName = "";
  private @Nullable State myState;

  protected OCNewFileActionBase(@NotNull FileType fileType, String text, String description, Icon icon) {
    super(text, description, icon);
  }

  /** The project and directory of the creation under way; null outside one. */
  public static final class State {
    public final @NotNull Project project;
    public final @NotNull VirtualFile directory;

    State(@NotNull Project project, @NotNull VirtualFile directory) {
      this.project = project;
      this.directory = directory;
    }
  }

  public static class NewFileNames {
    private final String mySourceName;
    private final String myHeaderName;
    private final List<String> myAdditionalNames;

    public NewFileNames(String sourceName, String headerName, List<String> additionalNames) {
      mySourceName = sourceName;
      myHeaderName = headerName;
      myAdditionalNames = additionalNames;
    }

    public String getHeaderName() { return myHeaderName; }

    List<String> getAllNames() {
      List<String> names = new ArrayList<>(List.of(mySourceName, myHeaderName));
      names.addAll(myAdditionalNames);
      return names;
    }
  }

  protected @Nullable State getState() { return myState; }

  protected abstract @NotNull NewFileNames getNewFileNames(String name);

  protected abstract @NotNull NewFileNames getNewFileNames(String name, @NotNull PsiFile sampleFile);

  protected abstract boolean isValidName(@NotNull String name);

  protected abstract void setAdditionalProperties(Properties properties, String headerExtension, PsiFile sampleFile, Project project);

  protected abstract String getFileTemplate(String fileName);

  protected abstract @NotNull D createDialog(@NotNull String defaultName);

  protected abstract @NotNull String getHelpId();

  protected void selectResult(@NotNull IdeView view, PsiFile @NotNull [] elements) {
    if (elements.length > 0) view.selectElement(elements[0]);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(e.getProject() != null && e.getData(CommonDataKeys.VIRTUAL_FILE) != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    VirtualFile target = e.getRequiredData(CommonDataKeys.VIRTUAL_FILE);
    Project project = e.getRequiredData(CommonDataKeys.PROJECT);
    myState = new State(project, target.isDirectory() ? target : target.getParent());
    try {
      D dialog = createDialog("");
      if (!dialog.showAndGetOk()) return;
      mySelectedName = dialog.myNameField.getText().trim();
      NewFileNames names = getNewFileNames(mySelectedName);
      Properties properties = new Properties();
      properties.setProperty("NAME", mySelectedName);
      setAdditionalProperties(properties, names.getHeaderName().substring(names.getHeaderName().lastIndexOf('.') + 1), null, project);
      List<PsiFile> files = new ArrayList<>();
      for (String fileName : names.getAllNames()) {
        Path path = myState.directory.toNioPath().resolve(fileName);
        if (Files.exists(path)) throw new IOException(fileName + " already exists");
        Files.writeString(path, fillTemplate(getFileTemplate(fileName), properties));
        files.add(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path)));
      }
      selectResult(element -> System.out.println("Selected " + ((PsiFile)element).getName()), files.toArray(PsiFile[]::new));
    }
    catch (IOException ex) {
      System.out.println("[error] " + ex.getMessage());
    }
    finally {
      myState = null;
    }
  }

  private static String fillTemplate(String templateName, Properties properties) throws IOException {
    try (InputStream stream = OCNewFileActionBase.class.getClassLoader().getResourceAsStream("fileTemplates/internal/" + templateName + ".ft")) {
      if (stream == null) throw new IOException("No file template " + templateName);
      Matcher matcher = PROPERTY.matcher(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
      // Only ${NAME}-style placeholders made of capitals and underscores are filled in here, and
      // one with no matching property is left exactly as written. Unlike this, IntelliJ's file
      // templates are run through Velocity, so here a $NAME without braces, an #if or #set
      // directive, or a lower-case name stays as plain text.
      return matcher.replaceAll(m -> Matcher.quoteReplacement(properties.getProperty(m.group(1), m.group())));
    }
  }

  /** Asks for the name: fillGenericControls builds its form. */
  public class CreateFileDialog extends DialogWrapper {
    protected JTextField myNameField;
    protected TemplateKindCombo myKindCombo;
    private final String myDefaultName;

    public CreateFileDialog(String title, String defaultName, @Nullable String helpId) {
      super(getState().project);
      setTitle(title);
      myDefaultName = defaultName;
    }

    boolean showAndGetOk() {
      init();
      return showAndGet();
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
      FormBuilder formBuilder = FormBuilder.createFormBuilder();
      fillGenericControls(formBuilder);
      return formBuilder.getPanel();
    }

    public void fillGenericControls(FormBuilder formBuilder) {
      addNameField(formBuilder);
      createFileTypesCombo(formBuilder);
    }

    protected void addNameField(FormBuilder formBuilder) { addNameField(formBuilder, true); }

    /** The name field, for a file name or (false) a class name. */
    protected void addNameField(FormBuilder formBuilder, boolean isFileName) {
      myNameField = new JTextField(myDefaultName);
      myNameField.setEnabled(isNameFieldEnabled());
      formBuilder.addLabeledComponent(isFileName ? "File name:" : "Class name:", myNameField);
    }

    protected boolean isNameFieldEnabled() { return true; }

    protected void createFileTypesCombo(FormBuilder formBuilder) { }

    /** Errors show when OK is pressed: see doValidate. */
    protected void validateOkAction() { }

    protected @Nullable String collectOkActionErrors() {
      return isValidName(myNameField.getText().trim()) ? null : "Not a valid name: " + myNameField.getText();
    }

    protected @NotNull String getPresentableName(@NotNull FileExtensionPair extensionPair) {
      return extensionPair.mySourceExt + "/" + extensionPair.myHeaderExt;
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
      String error = collectOkActionErrors();
      return error == null ? null : new ValidationInfo(error, myNameField);
    }
  }
}
