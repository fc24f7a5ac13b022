// Stand-in for the IDE platform's LocalFileSystem: only what this project calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.impl.LocalVirtualFile;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  private static final LocalFileSystem ourInstance = new LocalFileSystem();

  public static @NotNull LocalFileSystem getInstance() { return ourInstance; }

  @Override
  public @NotNull String getProtocol() { return PROTOCOL; }

  @Override
  public @Nullable VirtualFile findFileByPath(@NotNull String path) { return findFileByNioFile(Path.of(path)); }

  public @Nullable VirtualFile findFileByNioFile(@NotNull Path path) {
    return Files.exists(path) ? LocalVirtualFile.of(path) : null;
  }

  /**
   * No refresh runs here: each lookup checks the disk, which the platform's variant refreshes its
   * cache to match.
   */
  public @Nullable VirtualFile refreshAndFindFileByNioFile(@NotNull Path path) { return findFileByNioFile(path); }

  public @Nullable VirtualFile findFileByIoFile(@NotNull File file) { return findFileByNioFile(file.toPath()); }

  public @Nullable VirtualFile refreshAndFindFileByIoFile(@NotNull File file) { return findFileByNioFile(file.toPath()); }
}
