/*
 * Finds Qt tools by searching the directories of the PATH environment variable, ignoring the
 * project and the file.
 */
package com.intellij.qt.common;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.File;
import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds a Qt tool among the directories of the PATH environment variable. */
public final class QtPathEnvProvider implements QtPathProvider {
  @Override
  public @Nullable Path findQtTool(@NotNull Project project, @NotNull String toolName) {
    File tool = PathEnvironmentVariableUtil.findInPath(toolName);
    // Null when no directory on the PATH holds the tool.
    return tool == null ? null : tool.toPath();
  }

  @Override
  public @Nullable Path findQtTool(@NotNull Project project, @NotNull VirtualFile file, @NotNull String toolName) {
    // The file makes no difference: this runs the same PATH search as the project-only overload.
    return findQtTool(project, toolName);
  }
}
