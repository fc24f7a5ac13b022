// Stand-in for the IDE platform's PathEnvironmentVariableUtil: only what this project calls.
package com.intellij.execution.configurations;

import java.io.File;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathEnvironmentVariableUtil {
  /** The first executable file of that name (or with ".exe") in a directory of PATH. */
  public static @Nullable File findInPath(@NotNull String fileBaseName) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      for (String name : new String[]{fileBaseName, fileBaseName + ".exe"}) {
        File file = new File(dir, name);
        if (!dir.isEmpty() && file.isFile() && file.canExecute()) return file;
      }
    }
    return null;
  }
}
