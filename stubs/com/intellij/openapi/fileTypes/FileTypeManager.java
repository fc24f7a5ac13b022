// Stand-in for the IDE platform's FileTypeManager: only what this project calls.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class FileTypeManager {
  public static @NotNull FileTypeManager getInstance() { return ApplicationManager.getApplication().getService(FileTypeManager.class); }

  public abstract boolean isFileIgnored(@NotNull String name);

  public abstract boolean isFileIgnored(@NotNull VirtualFile file);

  /**
   * May return null here, while the platform's version never does.
   */
  public abstract @org.jetbrains.annotations.Nullable FileType getFileTypeByFile(@NotNull VirtualFile file);
}
