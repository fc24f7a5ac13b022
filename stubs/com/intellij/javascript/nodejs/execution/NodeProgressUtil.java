// Stand-in for the Node.js plug-in's NodeProgressUtil: only what this project calls. The work runs
// at once.
package com.intellij.javascript.nodejs.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

public final class NodeProgressUtil {
  public static <T, E extends Throwable> T withBackgroundProgress(Project project, String title, ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
