// Stand-in for the IDE platform's ExecutionEnvironment: only what this project calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

public class ExecutionEnvironment extends UserDataHolderBase {
  private final Executor myExecutor;
  private final ProgramRunner<?> myRunner;
  private final RunProfile myProfile;
  private final Project myProject;
  DataContext myDataContext;
  long myExecutionId;
  String myModulePath;
  ProgramRunner.Callback myCallback;
  private boolean myHeadless;

  public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunnerAndConfigurationSettings settings, Project project) {
    // Only the settings' configuration is kept here, whereas the platform's environment also keeps
    // the settings themselves for later lookup.
    this(executor, runner, settings.getConfiguration(), project);
  }

  public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunProfile profile, Project project) {
    myExecutor = executor;
    myRunner = runner;
    myProfile = profile;
    myProject = project;
  }

  public Executor getExecutor() { return myExecutor; }

  public ProgramRunner<?> getRunner() { return myRunner; }

  public RunProfile getRunProfile() { return myProfile; }

  public Project getProject() { return myProject; }

  public DataContext getDataContext() { return myDataContext; }

  public long getExecutionId() { return myExecutionId; }

  public String getModulePath() { return myModulePath; }

  public ProgramRunner.Callback getCallback() { return myCallback; }

  public boolean isHeadless() { return myHeadless; }

  public void setHeadless() { myHeadless = true; }

  public RunProfileState getState() throws ExecutionException { return myProfile.getState(myExecutor, this); }
}
