// Stand-in for the IDE platform's RunProfile: only what this project calls.
package com.intellij.execution.configurations;

import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import javax.swing.Icon;

public interface RunProfile {
  RunProfileState getState(Executor executor, ExecutionEnvironment environment);

  String getName();

  default Icon getIcon() { return null; }
}
