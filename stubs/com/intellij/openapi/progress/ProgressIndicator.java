// Stand-in for the IDE platform's ProgressIndicator: only what this project calls.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  double getFraction();

  void setFraction(double fraction);
}
