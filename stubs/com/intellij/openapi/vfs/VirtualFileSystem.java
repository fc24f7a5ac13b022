// Stand-in for the IDE platform's VirtualFileSystem: only what this project calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFileSystem {
  public abstract @NotNull String getProtocol();

  public abstract @Nullable VirtualFile findFileByPath(@NotNull String path);

  public @Nullable VirtualFile refreshAndFindFileByPath(@NotNull String path) { return findFileByPath(path); }
}
