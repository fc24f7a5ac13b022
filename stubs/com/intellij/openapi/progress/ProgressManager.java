// Stand-in for the IDE platform's ProgressManager: only what this project calls. Work here runs
// under no progress indicator; cancellation comes from the coroutine that runs it.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public class ProgressManager {
  private static final ProgressManager ourInstance = new ProgressManager();

  public static ProgressManager getInstance() { return ourInstance; }

  public static void checkCanceled() { }

  public @Nullable ProgressIndicator getProgressIndicator() { return null; }
}
