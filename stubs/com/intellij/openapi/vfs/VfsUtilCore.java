// Stand-in for the IDE platform's VfsUtilCore: only what this project calls.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public class VfsUtilCore {
  /** A system-independent path as a file URL: "/tmp/a.html" gives "file:///tmp/a.html". */
  public static @NotNull java.io.File virtualToIoFile(@NotNull VirtualFile file) { return new java.io.File(file.getPath()); }

  public static @NotNull String pathToUrl(@NotNull String path) { return "file://" + (path.startsWith("/") ? "" : "/") + path; }
}
