// Stand-in for the IDE platform's AnActionButtonRunnable: only what this project calls.
package com.intellij.ui;

public interface AnActionButtonRunnable {
  void run(AnActionButton button);
}
