// Stand-in for the IDE platform's RunConfiguration: only what this project calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public interface RunConfiguration extends RunProfile {
  Project getProject();

  void setName(String name);
}
