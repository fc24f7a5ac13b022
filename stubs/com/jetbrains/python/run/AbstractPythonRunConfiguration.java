// Stand-in for the Python plug-in's AbstractPythonRunConfiguration: only what this project calls.
package com.jetbrains.python.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LogFileOptions;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPythonRunConfiguration<T extends AbstractPythonRunConfiguration<T>> implements RunConfiguration {
  private final Project myProject;
  private final ConfigurationFactory myFactory;
  private final List<LogFileOptions> myLogFiles = new ArrayList<>();
  private String myName = "";
  private Sdk mySdk;
  private String myInterpreterOptions = "";
  private String myWorkingDirectory = "";
  private boolean myPassParentEnvs = true;
  private Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myDebugJustMyCode = true;

  protected AbstractPythonRunConfiguration(Project project, ConfigurationFactory factory) {
    myProject = project;
    myFactory = factory;
  }

  @Override public Project getProject() { return myProject; }
  public ConfigurationFactory getFactory() { return myFactory; }
  @Override public String getName() { return myName; }
  @Override public void setName(String name) { myName = name; }
  public Sdk getSdk() { return mySdk; }
  public void setSdk(Sdk sdk) { mySdk = sdk; }
  public String getInterpreterOptions() { return myInterpreterOptions; }
  public void setInterpreterOptions(String options) { myInterpreterOptions = options; }
  public String getWorkingDirectory() { return myWorkingDirectory; }
  public void setWorkingDirectory(String directory) { myWorkingDirectory = directory; }
  /** The working directory, else the project's folder. */
  public String getWorkingDirectorySafe() { return myWorkingDirectory.isBlank() ? myProject.getBasePath() : myWorkingDirectory; }
  public boolean isPassParentEnvs() { return myPassParentEnvs; }
  public void setPassParentEnvs(boolean passParentEnvs) { myPassParentEnvs = passParentEnvs; }
  public Map<String, String> getEnvs() { return myEnvs; }
  public void setEnvs(Map<String, String> envs) { myEnvs = envs; }
  public boolean shouldDebugJustMyCode() { return myDebugJustMyCode; }
  public boolean getDebugJustMyCode() { return shouldDebugJustMyCode(); }
  public void setDebugJustMyCode(boolean flag) { myDebugJustMyCode = flag; }
  public List<LogFileOptions> getLogFiles() { return myLogFiles; }

  public void addLogFile(String pattern, String name, boolean checked, boolean skipContent, boolean showAll) {
    myLogFiles.add(new LogFileOptions(name, pattern, checked, skipContent, showAll));
  }

  /**
   * Returns null, so this stub offers no settings form, unlike the plug-in, where each
   * configuration supplies its own editor.
   */
  public SettingsEditor<T> createConfigurationEditor() { return null; }
}
