package com.intellij.qt.common;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds a Qt tool among the directories of the PATH environment variable. */
public final class QtPathEnvProvider implements QtPathProvider {
  @Override
  public @Nullable Path findQtTool(@NotNull Project project, @NotNull String toolName) {
    String path = System.getenv("PATH");
    if (path == null) return null;
    for (String dir : path.split(File.pathSeparator)) {
      if (dir.isEmpty()) continue;
      for (String name : new String[]{toolName, toolName + ".exe"}) {
        Path tool = Path.of(dir, name);
        if (Files.isRegularFile(tool) && Files.isExecutable(tool)) return tool;
      }
    }
    return null;
  }

  @Override
  public @Nullable Path findQtTool(@NotNull Project project, @NotNull VirtualFile file, @NotNull String toolName) {
    return findQtTool(project, toolName);
  }
}
